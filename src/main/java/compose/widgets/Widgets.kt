package compose.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun RaisedButtonWithText(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}

@Composable
fun FlatButtonWithText(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}

/** Draws the items of an auto-suggest dropdown. */
interface AutoSuggestMenuItemProvider {
    @Composable
    fun provideDropdownMenuItem(onClick: () -> Unit, modifier: Modifier, content: @Composable RowScope.() -> Unit)
}

/** The provider auto-suggest dropdowns draw their items with. */
val LocalAutoSuggestMenuItemProvider = staticCompositionLocalOf<AutoSuggestMenuItemProvider> {
    object : AutoSuggestMenuItemProvider {
        @Composable
        override fun provideDropdownMenuItem(onClick: () -> Unit, modifier: Modifier, content: @Composable RowScope.() -> Unit) =
            DropdownMenuItem(onClick, modifier, content = content)
    }
}

/** A menu item as tall as its content and [contentPadding]. */
@Composable
fun DropdownMenuItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier.clickable(onClick = onClick).fillMaxWidth().padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/** How a [GraphLine] is drawn; a [pathEffect] such as a dash pattern tells lines of one colour apart. */
data class LineStyle(val color: Color, val pathEffect: PathEffect? = null)

/** A line of a graph: [line] gives the y value at each x. */
data class GraphLine(
    val title: String,
    val line: (Double) -> Double,
    val lineThickness: Float,
    val lineStyle: LineStyle,
)

/** Shows the text [suffix] returns after the field's text, which stays as typed. */
@Composable
fun rememberAppendSuffixTransformation(suffix: () -> String): VisualTransformation {
    val suffixText = suffix()
    return remember(suffixText) {
        VisualTransformation { text ->
            TransformedText(text + AnnotatedString(suffixText), object : OffsetMapping {
                override fun originalToTransformed(offset: Int) = offset
                override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(text.length)
            })
        }
    }
}
