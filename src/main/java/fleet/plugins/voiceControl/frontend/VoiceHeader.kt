/*
 * Renders a toggle button that starts or stops voice listening by creating or deleting a
 * SpeechSinkEntity inside a plugin change. While any such entity exists, the button shows three
 * pulsing bars on a highlighted background; otherwise it shows the voice command icon. The
 * listening state is read from the entity store during composition, so the visuals switch once the
 * change has been applied. The bars start with staggered delays so that they pulse out of phase.
 */
package fleet.plugins.voiceControl.frontend

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.with
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEachIndexed
import fleet.compose.theme.theme
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.defaultIconSize
import fleet.compose.theme.components.largeGhostButtonStyle
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import noria.NoriaContext
import noria.scope

@Composable
fun NoriaContext.VoiceHeader(pluginScope: PluginScope, modifier: Modifier = Modifier) {
  // Derived on each composition from whether any SpeechSinkEntity exists; nothing else holds this
  // state.
  val isListening = SpeechSinkEntity.all().isNotEmpty();

  Button(
    action = {
      pluginScope.changeAsync {
        // Checks the store again inside the change instead of using the captured isListening, so
        // the toggle acts on the state at the moment the click runs.
        if (SpeechSinkEntity.all().isNotEmpty()) {
          val existing = SpeechSinkEntity.singleOrNull();
          println("Stopping exisiting: ${existing}")
          // Cancels the entity's stopRequested deferred first, then deletes the entity itself.
          existing?.stopRequested?.cancel();
          existing?.also(::delete);
        } else {
          // The new entity gets a deferred that never completes by itself, because it only awaits
          // cancellation; it ends when the stop branch cancels it or when pluginScope is
          // cancelled.
          new(SpeechSinkEntity) { builder ->
            builder[SpeechSinkEntity.stopRequested] = pluginScope.async { awaitCancellation() }
          }
        }
      }
    },
    modifier = Modifier.focusable(),
    style = largeGhostButtonStyle().let { style ->
      style.copy(
        decorations = style.decorations.copy(
          padding = PaddingValues(0.dp),
        )
      )
    }
  ) {
    // Cross-fades between the bars and the icon whenever isListening flips.
    AnimatedContent(targetState = isListening,
      modifier = Modifier.background(if (isListening) theme[AiThemeKeys.aiButtonBackgroundDefault] else Color.Transparent, RoundedCornerShape(4.dp)),
      transitionSpec = {
        fadeIn() with fadeOut() using null
      }, contentAlignment = Alignment.Center) { listening ->
      if (listening) {
        AnimatableLines(Modifier.size(defaultIconSize));
      } else {
        Box(contentAlignment = Alignment.Center) {
          Icon(IconKeys.Air.voiceCommand)
        }
      }
    }
  }
}


@Composable
private fun NoriaContext.AnimatableLines(modifier: Modifier = Modifier) {
  // Remembered so that animation progress survives recomposition; each value, from 0 to 1, scales
  // one bar's height.
  val linesAnimatables = remember { listOf(Animatable(0f), Animatable(0f), Animatable(0f)) };

  linesAnimatables.fastForEachIndexed { index, animatable ->
    LaunchedEffect(Unit) {
      // With three bars, the start delay is 133 × ((index + 1) % 3): index 0 waits 133 ms, index 1
      // waits 266 ms and index 2 starts at once.
      delay(133L * ((index + 1) % linesAnimatables.size))
      // Rises to 1 over 354 ms and then reverses, repeating forever until the effect leaves
      // composition.
      animatable.animateTo(1f, infiniteRepeatable(tween(354, easing = LinearEasing), RepeatMode.Reverse))
    }
  }
  Row(modifier.fillMaxSize().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
    (linesAnimatables).forEach { linesAnimatable ->
      // each line is keyed by its animatable
      scope(linesAnimatable) {
        // The bar's height fraction follows the animatable, so at 0 the bar has no height and at 1
        // it fills the row minus the vertical padding.
        Spacer(Modifier.background(theme[AiThemeKeys.aiButtonTextDefault], CircleShape).width(2.5.dp).fillMaxHeight(linesAnimatable.value))
      }
    }
  }
}
