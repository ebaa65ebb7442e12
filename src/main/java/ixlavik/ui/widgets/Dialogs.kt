/*
 * InnerDialog draws a centred, focusable popup holding the caller's content above a row with a
 * caption, an optional dismiss button and a confirm button. StandardDialogs keeps at most one
 * dialog, as a composable lambda in snapshot state. Each show method replaces that lambda, and
 * every button callback it builds sets it back to null. Content draws whatever lambda is set, so
 * the owner must place Content in the composition for any dialog to appear. LocalStandardDialogs
 * passes the holder down the tree.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import compose.widgets.FlatButtonWithText
import compose.widgets.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme

/**
 * A dialog drawn inside the window, above its content, with a status label and dismiss and confirm
 * buttons below [content]; Escape or a click outside dismisses it.
 */
@Composable
fun InnerDialog(
    dialogStatusLabelText: String? = null,
    confirmButtonText: String,
    dismissButtonText: String? = "Cancel",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // focusable = true lets the popup take key input, and onDismissRequest sends its dismiss
    // requests to onDismiss.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(elevation = 12.dp, shape = MaterialTheme.shapes.medium) {
            // The width is clamped between 300dp and 560dp, so a short message does not give a
            // narrow dialog and a long one wraps.
            Column(Modifier.widthIn(min = 300.dp, max = 560.dp).padding(IxlavikTheme.spacing.xlarge)) {
                content()
                Row(
                    modifier = Modifier.padding(top = IxlavikTheme.spacing.large),
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The caption is composed even when empty, and its weight of 1f takes the
                    // row's spare width, which pushes the buttons to the end.
                    Text(dialogStatusLabelText ?: "", Modifier.weight(1f), style = IxlavikTheme.textStyles.caption)
                    // A null dismissButtonText leaves only the confirm button; the error dialog
                    // relies on this.
                    if (dismissButtonText != null)
                        FlatButtonWithText(text = dismissButtonText, onClick = onDismiss)
                    RaisedButtonWithText(text = confirmButtonText, enabled = confirmEnabled, onClick = onConfirm)
                }
            }
        }
    }
}

/**
 * Shows the program's standard dialogs, one at a time, above the window's content.
 */
class StandardDialogs {

    /**
     * Being snapshot state, assigning this recomposes Content; a new show call replaces the
     * current dialog instead of queueing behind it.
     */
    private var dialog: (@Composable () -> Unit)? by mutableStateOf(null)

    /**
     * Asks the user to confirm, with [text]; [onConfirm] is called when he does.
     */
    fun showConfirmDialog(text: String, confirmText: String = "OK", onConfirm: () -> Unit) {
        // The dialog is cleared before onConfirm runs, so a dialog that onConfirm shows is kept
        // rather than wiped by a later clear.
        dialog = {
            InnerDialog(
                confirmButtonText = confirmText,
                onConfirm = {
                    dialog = null
                    onConfirm()
                },
                onDismiss = { dialog = null },
            ) {
                Text(text)
            }
        }
    }

    /**
     * Both Close and a dismiss request only clear the dialog; no caller callback runs.
     */
    fun showErrorDialog(text: String) {
        dialog = {
            InnerDialog(
                dialogStatusLabelText = "Error",
                confirmButtonText = "Close",
                dismissButtonText = null,
                onConfirm = { dialog = null },
                onDismiss = { dialog = null },
            ) {
                Text(text)
            }
        }
    }

    /**
     * Draws nothing while no dialog is set.
     */
    @Composable
    internal fun Content() {
        dialog?.invoke()
    }
}

/**
 * Reading this with no StandardDialogs provided above throws an IllegalStateException through
 * error().
 */
val LocalStandardDialogs = staticCompositionLocalOf<StandardDialogs> { error("No StandardDialogs provided") }
