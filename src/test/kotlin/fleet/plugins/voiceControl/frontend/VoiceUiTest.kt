/*
 * Tests the voice controls in Compose against a kernel started for each test instance. The header
 * toggle and the chat panel's voice button must create or cancel a SpeechSinkEntity, and must show
 * the listening background while a sink exists. The listening state is read from one pixel of the
 * clickable node and compared with the AI button background colour from the theme.
 */
package fleet.plugins.voiceControl.frontend

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import fleet.ai.frontend.api.internal.AiChatTab
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.localPluginScope
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.startKernel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import noria.NoriaContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.host.ChatPanel

@OptIn(ExperimentalTestApi::class)
class VoiceUiTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope; teardown cancels the
     * scope itself.
     */
    private val pluginScope = PluginScope(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    private val listening = theme[AiThemeKeys.aiButtonBackgroundDefault]

    init {
        startKernel()
    }

    @AfterEach
    fun tearDown() {
        pluginScope.cancel()
        // Deletes the sinks and buttons a test created, so the next test starts with none.
        change { (SpeechSinkEntity.all() + VoiceAiChatButtonEntity.all()).forEach { delete(it) } }
    }

    /**
     * Samples the pixel one row below the top edge, at the horizontal middle.
     */
    private fun SemanticsNodeInteraction.background(): Color = captureToImage().toPixelMap().let { it[it.width / 2, 1] }

    @Test
    fun `the header toggle starts a speech sink with the listening bars, and stops it`() = runComposeUiTest {
        setContent { NoriaContext.VoiceHeader(pluginScope) }
        onNodeWithText("Voice").performClick()
        waitUntil(timeoutMillis = 5_000) { SpeechSinkEntity.all().size == 1 }
        val sink = SpeechSinkEntity.all().single()
        // An active deferred means the sink is still listening.
        assertTrue(sink.stopRequested.isActive)
        // hasClickAction must match exactly one node, because onNode fails when several match.
        waitUntil(timeoutMillis = 5_000) { onNode(hasClickAction()).background() == listening }
        onNodeWithText("Voice").assertDoesNotExist()

        onNode(hasClickAction()).performClick()
        waitUntil(timeoutMillis = 5_000) { SpeechSinkEntity.all().isEmpty() }
        // Stopping cancels the deferred rather than completing it.
        assertTrue(sink.stopRequested.isCancelled)
        onNodeWithText("Voice").assertExists()
    }

    @Test
    fun `the chat voice button listens with a speech sink, waits with its chat tab, and stops the sink and its listening style`() = runComposeUiTest {
        val chatTab = AiChatTab()
        setContent { CompositionLocalProvider(localPluginScope provides pluginScope) { ChatPanel(chatTab) } }
        val button = onNodeWithText("Voice")
        // The sink is created directly rather than by the button, so the test shows the button
        // reacting to a sink it did not start.
        val sink = change { new(SpeechSinkEntity) { it[SpeechSinkEntity.stopRequested] = pluginScope.async { awaitCancellation() } } }
        waitUntil(timeoutMillis = 5_000) { button.background() == listening }

        // While the chat tab awaits a response the button must be disabled, and it must be enabled
        // again afterwards.
        chatTab.waitingForResponse = true
        button.assertIsNotEnabled()
        chatTab.waitingForResponse = false
        button.assertIsEnabled()

        // Clicking the listening button must delete the sink and cancel its deferred, after which
        // the background leaves the listening colour.
        button.performClick()
        waitUntil(timeoutMillis = 5_000) { SpeechSinkEntity.all().isEmpty() }
        assertTrue(sink.stopRequested.isCancelled)
        waitUntil(timeoutMillis = 5_000) { button.background() != listening }
    }
}
