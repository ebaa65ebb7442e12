/*
 * Builds the dropdown rows for the auto-suggest widget. Each row uses the theme's horizontal edge
 * margin as side padding, has zero vertical padding, and uses the theme's default text style.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.widgets.AutoSuggestMenuItemProvider
import compose.widgets.DropdownMenuItem

internal object IxlavikAutoSuggestMenuItemProvider : AutoSuggestMenuItemProvider {

    @Composable
    override fun provideDropdownMenuItem(
        onClick: () -> Unit,
        modifier: Modifier,
        content: @Composable RowScope.() -> Unit,
    ) {
        DropdownMenuItem(
            onClick = onClick,
            modifier = modifier,
            contentPadding = PaddingValues(
                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                vertical = 0.dp,
            ),
        ) {
            // ProvideTextStyle applies the default style only inside the content lambda, so text
            // in a suggestion row uses it unless that text sets its own style.
            ProvideTextStyle(value = IxlavikTheme.textStyles.default) {
                content()
            }
        }
    }
}
