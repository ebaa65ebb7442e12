/*
 * Holds the program's design values and its root composable. The IxlavikTheme object groups fixed
 * spacing, sizes, colors, text styles and icon sets. The IxlavikTheme composable wraps all content
 * in a MaterialTheme built from the base primary color. Through composition locals it provides the
 * text style, the context menu look, auto-suggest items, the tooltip host, standard dialogs and
 * the snackbar host. Inside the root Box, content is drawn first, then the snackbar, dialogs and
 * tooltip, so these appear above it.
 */
package ixlavik.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.icons.Icons
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.widgets.LocalAutoSuggestMenuItemProvider
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.StandardDialogs

object IxlavikTheme {

    object spacing {
        val xxxsmall = 2.dp
        val xxsmall = 4.dp
        val xsmall = 6.dp
        val small = 8.dp
        val medium = 12.dp
        val large = 16.dp
        val larger = 20.dp
        val xlarge = 24.dp
        val xxlarge = 32.dp
        val horizontalEdgeMargin = 12.dp
    }

    object sizes {
        val fitEditorSlotRowHeight = 24.dp
        val defaultSkillSetIcon = 16.dp
        val menuItemIcon = 20.dp
        val menuItemKeyShortcutWidth = 60.dp
        val menuItemKeyShortcutWidthMedium = 90.dp
    }

    /**
     * The colors that carry meaning: the primary color, and content colors for errors, warnings
     * and success.
     */
    class BaseColors(
        val primary: Color,
        val errorContent: Color,
        val warningContent: Color,
        val successContent: Color,
    )

    object colors {
        private val base = BaseColors(
            primary = Color(0xFF2F6DB5),
            errorContent = Color(0xFFC62828),
            warningContent = Color(0xFFE08A00),
            successContent = Color(0xFF2E7D32),
        )

        /**
         * Returns the one shared instance, so all callers see the same base colors.
         */
        fun base() = base

        val selectedItemBackground = Color(0xFFBCD4F0)

        /**
         * Even indexes are white and odd ones get the other color, so rows alternate. A negative
         * odd index gives -1 from %, so it also gets the other color.
         */
        fun alternatingRowBackground(index: Int) = if (index % 2 == 0) Color.White else Color(0xFFF2F4F7)
    }

    object textStyles {
        val default = TextStyle(fontSize = 14.sp)
        val caption = TextStyle(fontSize = 12.sp, color = Color.Gray)
        val mediumHeading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        val sideEffectWidget = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold)
        val fitEditorSectionTitleExtraInfo = SpanStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal)

        /**
         * Built from the current text style and content color, so it must be called in
         * composition. The text is 12 sp, at 70% of the content color's opacity.
         */
        @Composable
        fun detailedText() = LocalTextStyle.current.copy(fontSize = 12.sp, color = LocalContentColor.current.copy(alpha = 0.7f))
    }

    val iconStyle = Icons.Outlined

    /**
     * The auto-mirrored variants flip in right-to-left layouts.
     */
    val autoMirroredIconStyle = Icons.AutoMirrored.Outlined

    /**
     * Corners are rounded by 15 percent of the shape's size. Tooltips use this shape too.
     */
    val eveTypeRenderingClip = RoundedCornerShape(15)
}

/**
 * The program's root: the theme, the text fields' context menu, the auto-suggest menu items,
 * tooltips, standard dialogs and the snackbar host.
 */
@Composable
fun IxlavikTheme(content: @Composable () -> Unit) {
    // remember keeps one host, one dialog set and one snackbar state across recompositions, so the
    // values given to the static composition locals below stay the same.
    val tooltipHost = remember { TooltipHost() }
    val dialogs = remember { StandardDialogs() }
    val snackbarHostState = remember { SnackbarHostState() }
    // Only primary is set; all other Material colors keep the light defaults.
    MaterialTheme(colors = lightColors(primary = IxlavikTheme.colors.base().primary)) {
        // The wrapper returns a composable lambda, which the trailing () calls right away.
        AdjustedMaterialThemeContent {
            CompositionLocalProvider(
                LocalTextStyle provides IxlavikTheme.textStyles.default,
                LocalContextMenuRepresentation provides IxlavikContextMenuRepresentation,
                LocalAutoSuggestMenuItemProvider provides IxlavikAutoSuggestMenuItemProvider,
                LocalTooltipHost provides tooltipHost,
                LocalStandardDialogs provides dialogs,
                LocalSnackbarHost provides snackbarHostState,
            ) {
                // Children are drawn in order, so the snackbar, dialogs and tooltip appear above
                // the content.
                Box(Modifier.fillMaxSize()) {
                    content()
                    SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
                    dialogs.Content()
                    tooltipHost.Content()
                }
            }
        }()
    }
}

/**
 * Shows the context menus of text fields with the program's own menu items.
 */
private object IxlavikContextMenuRepresentation : ContextMenuRepresentation {
    @Composable
    override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        val status = state.status
        // Nothing is drawn while the menu is closed.
        if (status is ContextMenuState.Status.Open) {
            // Keyed on the open status, so each opening gets a new dropdown state at the center of
            // the clicked area.
            val dropdownMenuState = remember(status) {
                DropdownMenuState(DropdownMenuState.Status.Open(status.rect.center))
            }
            ContextMenuRepresentationContent(dropdownMenuState, state, items)()
        }
    }
}

@Composable
fun IxlavikTheme.TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
) {
    // The wrapper returns a composable lambda that is called right away, as with
    // AdjustedMaterialThemeContent.
    TextFieldScaleHackContent {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            readOnly = readOnly,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            isError = isError,
            visualTransformation = visualTransformation,
            singleLine = singleLine,
        )
    }()
}

/**
 * The receiver only places the function under IxlavikTheme and isn't used, hence the suppression.
 */
@Suppress("UnusedReceiverParameter")
@Composable
fun IxlavikTheme.RaisedButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = compose.widgets.RaisedButtonWithText(text = text, onClick = onClick, modifier = modifier, enabled = enabled)

/**
 * Reading this outside IxlavikTheme fails with an error instead of falling back to a default.
 */
val LocalSnackbarHost = staticCompositionLocalOf<SnackbarHostState> { error("No snackbar host provided") }

/**
 * Command+N.
 */
val CreateNewFitKeyShorcut = KeyShortcut(Key.N, KeyboardModifierMatcher.Command)

/**
 * Command+Shift+V.
 */
val PasteFitFromClipboardKeyShortcut = KeyShortcut(Key.V, KeyboardModifierMatcher.Command + KeyboardModifierMatcher.Shift)
