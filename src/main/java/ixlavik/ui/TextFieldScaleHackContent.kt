/*
 * Holds a composable lambda and renders it as is when invoked.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable

internal class TextFieldScaleHackContent(
    private val content: @Composable () -> Unit,
) {

    @Composable
    operator fun invoke() {
        content()
    }
}
