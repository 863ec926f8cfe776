/*
 * Shows a small voice-command button for an AI chat tab. It is highlighted while a speech sink
 * entity is being run and disabled while the chat awaits a response. An effect keyed on the single
 * sink entity runs its speech work and tracks the listening flag. Pressing the button cancels and
 * deletes any existing sink inside a plugin-scope change.
 */
package fleet.plugins.voiceControl.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import fleet.ai.frontend.api.internal.isWaitingForResponse
import fleet.compose.theme.theme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.smallButtonStyle
import fleet.frontend.localPluginScope
import fleet.frontend.icons.IconKeys
import fleet.kernel.withEntities

import noria.NoriaContext
import noria.remember

@Composable
fun NoriaContext.VoiceButton(
    buttonEntity: VoiceAiChatButtonEntity,
    modifier: Modifier = Modifier
) {
    var isListening by remember { mutableStateOf(false) }
    // When no sink exists, the effect leaves composition and is cancelled, so the finally block
    // clears the listening flag.
    SpeechSinkEntity.singleOrNull()?.let { speechSink ->
        LaunchedEffect(speechSink) {
            isListening = true
            try {
                withEntities(speechSink) {
                    startSpeechSink()
                }
            } finally {
                isListening = false
            }
        }
    }
    val iconButtonStyle = smallButtonStyle()
    val chatTab = buttonEntity.tool
    val pluginScope = localPluginScope.current
    val icon = IconKeys.Air.voiceCommand
    val enabled = !chatTab.isWaitingForResponse
    // While listening, all three background states use one colour, so hover and press do not
    // change the look.
    val style = when (isListening) {
        false -> iconButtonStyle
        true -> iconButtonStyle.copy(
            colors = iconButtonStyle.colors.copy(
                background = theme[AiThemeKeys.aiButtonBackgroundDefault],
                backgroundHovered = theme[AiThemeKeys.aiButtonBackgroundDefault],
                backgroundPressed = theme[AiThemeKeys.aiButtonBackgroundDefault],
                text = theme[AiThemeKeys.aiButtonTextDefault]
            )
        )
    }
    Button(
        modifier = modifier,
        icon = icon,
        style = style,
        enabled = enabled,
        onPress = {
            pluginScope.changeAsync {
                val existing = SpeechSinkEntity.singleOrNull()
                println("Stopping exisiting: $existing")
                // Both calls are skipped when no sink exists.
                existing?.stopRequested?.cancel()
                existing?.delete()

                println("Created new")
            }
        }
    )
}
