// Stand-in for the host editor's AI theme keys.
package fleet.compose.theme.ai

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey

object AiThemeKeys {
    val aiButtonBackgroundDefault = ThemeKey(Color(0xFF6B3FD4))
    val aiButtonTextDefault = ThemeKey(Color.White)
}
