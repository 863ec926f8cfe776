// Stand-in for the host editor's theme: every key holds its colour.
package fleet.compose.theme

import androidx.compose.ui.graphics.Color

class ThemeKey(val color: Color)

class Theme {
    operator fun get(key: ThemeKey): Color = key.color
}

val theme = Theme()
