/*
 * Shows the platform's native open or save dialog as an AWT window inside a Compose window and
 * passes the chosen file, or null, to a callback. The read and write entry points both forward to
 * one shared function with a fixed FileDialog mode. That function builds the dialog once, reports
 * the selection when the blocking show returns, and has the dialog disposed when it leaves
 * composition.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.AwtWindow
import compose.utils.LocalWindow
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

@Composable
fun NativeReadFilePickerDialog(
    title: String,
    filenameFilter: FilenameFilter? = null,
    onCompletedSelecting: (File?) -> Unit,
): Unit = NativeFilePickerDialog(title, null, FileDialog.LOAD, filenameFilter, onCompletedSelecting)

@Composable
fun NativeWriteFilePickerDialog(
    title: String,
    suggestedFilename: String? = null,
    filenameFilter: FilenameFilter? = null,
    onCompletedSelecting: (File?) -> Unit,
): Unit = NativeFilePickerDialog(
    title,
    suggestedFilename,
    FileDialog.SAVE,
    filenameFilter,
    remember(onCompletedSelecting) { { file: File? -> onCompletedSelecting(file) } }
)

@Composable
fun NativeFilePickerDialog(
    title: String,
    suggestedFilename: String?,
    mode: Int,
    filenameFilter: FilenameFilter? = null,
    onCompletedSelecting: (File?) -> Unit,
) {
    // The current Compose window must be an AWT Frame, or this cast throws.
    val parent = LocalWindow.current as Frame
    // Remembered so the same dispose reference is passed on every recomposition.
    val dispose = remember { FileDialog::dispose }
    AwtWindow(
        create = {
            object : FileDialog(parent, title, mode) {
                // Showing the dialog blocks until the user is done, so report the selection right after
                override fun setVisible(value: Boolean) {
                    super.setVisible(value)
                    if (value) {
                        // A cancelled dialog has an empty files array, so the callback receives
                        // null.
                        onCompletedSelecting(files.firstOrNull())
                    }
                }
            }.apply {
                // A null suggested name leaves the filename field empty.
                setFile(suggestedFilename)
                setFilenameFilter(filenameFilter)
                isMultipleMode = false
                pack()
                setLocationRelativeTo(parent)
            }
        },
        dispose = dispose
    )
}

/**
 * Matches only on a dot plus the extension: with "png" and ignoreCase true, "a.PNG" passes but
 * "png" and "apng" do not.
 */
fun extensionFilenameFilter(ignoreCase: Boolean, vararg extensions: String) =
    FilenameFilter { _, name -> name != null && extensions.any { name.endsWith(".$it", ignoreCase) } }
