/*
 * Lets the user choose which parts of a composition to export. The three checkbox states start
 * from the given settings. Confirming builds new options from them, saves them, hands them to
 * onConfirm and then closes the dialog.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ixlavik.CompositionExportOptionSettings
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog

/**
 * Asks what to export of a composition; confirming saves the options and exports with them.
 */
@Composable
fun CompositionExportOptionsDialog(
    settings: CompositionExportOptionSettings,
    onSaveSettings: (CompositionExportOptionSettings) -> Unit,
    onDismiss: () -> Unit,
    confirmText: String,
    onConfirm: (CompositionExportOptionSettings) -> Unit,
) {
    // remember has no key, so these states take settings only on first composition. A later change
    // to settings while the dialog is open is not picked up.
    val includeFits = remember { mutableStateOf(settings.includeFits) }
    val includeNote = remember { mutableStateOf(settings.includeNote) }
    val includeInactiveShips = remember { mutableStateOf(settings.includeInactiveShips) }
    // Saving comes before exporting, and the dialog is dismissed only after onConfirm has received
    // the options.
    InnerDialog(
        confirmButtonText = confirmText,
        onConfirm = {
            val options = CompositionExportOptionSettings(includeFits.value, includeNote.value, includeInactiveShips.value)
            onSaveSettings(options)
            onConfirm(options)
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        // Each checkbox writes straight into its own state, so nothing is stored until the dialog
        // is confirmed.
        Column {
            CheckboxedText("Include fits", includeFits)
            CheckboxedText("Include note", includeNote)
            CheckboxedText("Include inactive ships", includeInactiveShips)
        }
    }
}
