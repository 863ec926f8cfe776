// Stand-in for the host editor's button and icon components, as a thin layer over Compose. The
// icons are placeholder images tinted with the button's text colour, followed by their word.
package fleet.compose.theme.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import fleet.frontend.icons.IconKey

data class ButtonColors(
    val background: Color,
    val backgroundHovered: Color,
    val backgroundPressed: Color,
    val text: Color,
    val backgroundDisabled: Color,
    val textDisabled: Color,
)

data class ButtonDecorations(val padding: PaddingValues, val shape: Shape = RoundedCornerShape(4.dp))

data class ButtonStyle(val colors: ButtonColors, val decorations: ButtonDecorations)

private val textColor = Color(0xFF1E1E1E)
private val textDisabledColor = Color(0xFF9A9A9A)
private val LocalButtonTextColor = compositionLocalOf { textColor }

val defaultIconSize = 16.dp

fun smallButtonStyle() = ButtonStyle(
    ButtonColors(Color(0xFFE4E4E8), Color(0xFFD2D2DA), Color(0xFFBDBDC8), textColor, Color(0xFFF4F4F4), textDisabledColor),
    ButtonDecorations(PaddingValues(4.dp)),
)

fun largeGhostButtonStyle() = ButtonStyle(
    ButtonColors(Color.Transparent, Color(0xFFE4E4E8), Color(0xFFD2D2DA), textColor, Color.Transparent, textDisabledColor),
    ButtonDecorations(PaddingValues(8.dp)),
)

@Composable
fun Button(
    action: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    val pressed by interactions.collectIsPressedAsState()
    val colors = style.colors
    val background = when {
        !enabled -> colors.backgroundDisabled
        pressed -> colors.backgroundPressed
        hovered -> colors.backgroundHovered
        else -> colors.background
    }
    Box(
        modifier.background(background, style.decorations.shape)
            .hoverable(interactions, enabled)
            .clickable(interactions, null, enabled, role = Role.Button, onClick = action)
            .padding(style.decorations.padding),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalButtonTextColor provides if (enabled) colors.text else colors.textDisabled, content = content)
    }
}

@Composable
fun Button(modifier: Modifier = Modifier, icon: IconKey, style: ButtonStyle, enabled: Boolean = true, onPress: () -> Unit) =
    Button(onPress, modifier, style, enabled) { Icon(icon) }

@Composable
fun Icon(key: IconKey) {
    val color = LocalButtonTextColor.current
    val image = remember(key) {
        org.jetbrains.skia.Image.makeFromEncoded(IconKey::class.java.getResource("/${key.path}")!!.readBytes()).toComposeImageBitmap()
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Image(image, key.label, Modifier.size(defaultIconSize), colorFilter = ColorFilter.tint(color))
        BasicText(key.label, style = TextStyle(color = color))
    }
}
