package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

/**
 * A short text, and the tooltip, if any, that tells more.
 */
class TextAndTooltip(
    val primaryText: String,
    val tooltip: (@Composable () -> Unit)? = null,
)
