/*
 * Holds a composable lambda and renders it unchanged when invoked.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable

internal class AdjustedMaterialThemeContent(
    private val content: @Composable () -> Unit,
) {

    @Composable
    operator fun invoke() {
        content()
    }
}
