package ixlavik.ui.tournaments

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ixlavik.CompositionExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.formats.writeCompositionToXml
import ixlavik.tournaments.Composition
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.extensionFilenameFilter
import ixlavik.utils.NativeWriteFilePickerDialog

/**
 * State holder and launcher for composition export actions.
 *
 * At most one dialog can be active at a time, enforced by the private [pendingAction] and
 * [pendingComposition] properties.
 *
 * To utilize this class, one should:
 * 1. Call [copyToClipboard], [copyToClipboardWithOptions] or [exportToXml] whenever one wants to start the export
 *    process.
 * 2. Call [content] within the composable body to display the corresponding dialog at the moment when it's required.
 *
 * @param clipboardManager Responsible for copying text into system clipboard.
 * @param snackbarHost Responsible for displaying snackbar popups.
 * @param coroutineScope Used to copy to the clipboard and to write the exported XML file.
 */
class CompositionExporter(
    private val clipboardManager: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Backed by Compose state, so setting these recomposes `content()` and shows or hides the
     * dialog.
     */
    private var pendingAction: ExportAction? by mutableStateOf(null)
    private var pendingComposition: Composition? by mutableStateOf(null)

    /**
     * Both fields are set together, and a new call replaces any pending request, so only one
     * dialog is ever shown.
     */
    private fun setPendingAction(action: ExportAction, composition: Composition) {
        pendingAction = action
        pendingComposition = composition
    }

    private fun clearPendingAction() {
        pendingAction = null
        pendingComposition = null
    }

    /**
     * Copies the text of the provided composition to clipboard using [compositionExportOptionSettings].
     */
    fun copyToClipboard(
        composition: Composition,
        compositionExportOptionSettings: CompositionExportOptionSettings = ExportCompositionOnly,
    ) {
        // Run in a coroutine because `showSnackbar` suspends until the snackbar is dismissed.
        coroutineScope.launch {
            val text = clipboardText(composition, compositionExportOptionSettings)
            clipboardManager.setText(AnnotatedString(text))
            snackbarHost.showSnackbar("Copied composition \"${composition.name}\" to clipboard")
        }
    }

    /**
     * Starts clipboard copy process, asking user for export options.
     */
    fun copyToClipboardWithOptions(composition: Composition) {
        setPendingAction(ExportAction.COPY_TO_CLIPBOARD_WITH_OPTIONS, composition)
    }

    /**
     * Exports provided composition to an XML file chosen by the user.
     */
    fun exportToXml(composition: Composition) {
        setPendingAction(ExportAction.EXPORT_TO_XML, composition)
    }

    /**
     * Must be called within composable body to display the corresponding dialog at the moment
     * when it's required.
     */
    @Composable
    fun content() {
        // Nothing is shown until a composition is pending.
        val composition = pendingComposition ?: return

        when (pendingAction) {
            ExportAction.COPY_TO_CLIPBOARD_WITH_OPTIONS -> {
                val settings = IxlavikContext.settings
                CompositionExportOptionsDialog(
                    settings.compositionExportOptions,
                    { settings.compositionExportOptions = it },
                    { clearPendingAction() },
                    "Copy to Clipboard",
                    { options -> copyToClipboard(composition, options) },
                )
            }

            ExportAction.EXPORT_TO_XML -> {
                val fitsContext = IxlavikContext.fits
                // Null ship slots, and fit ids with no stored fit, do not count. Export goes ahead
                // only if at least one ship resolves to a stored fit.
                val anyFitSpecified = composition.ships
                    .any { ship -> ship?.fitId?.let { fitsContext.handleById(it)?.storedFit } != null }
                if (!anyFitSpecified) {
                    LocalStandardDialogs.current.showConfirmDialog(
                        "No fits specified in composition \"${composition.name}\"",
                        "Close",
                    ) {
                        clearPendingAction()
                    }
                    // The dialog may be dismissed without confirming; the export is over either way.
                    clearPendingAction()
                } else {
                    // For example, a composition named "Fleet" gives "Fleet.xml".
                    val suggestedFileName = composition.name + ".xml"
                    val dialogs = LocalStandardDialogs.current
                    NativeWriteFilePickerDialog(
                        "Specify XML file…",
                        suggestedFileName,
                        extensionFilenameFilter(true, "xml"),
                    ) { file: File? ->
                        clearPendingAction()
                        if (file == null) {
                            return@NativeWriteFilePickerDialog
                        }
                        // Read here, on the composition thread, so the IO coroutine gets a fixed
                        // value and never reaches into the context itself.
                        val eveData = IxlavikContext.eveData
                        coroutineScope.launch(Dispatchers.IO) {
                            try {
                                // `use` closes the writer even if writing the XML throws.
                                file.writer(Charsets.UTF_8).use { writer ->
                                    writeCompositionToXml(eveData, composition, fitsContext, writer)
                                }
                            } catch (e: Exception) {
                                dialogs.showErrorDialog("Could not write ${file.name}: ${e.message}")
                            }
                        }
                    }
                }
            }

            null -> {}
        }
    }

    private enum class ExportAction {
        COPY_TO_CLIPBOARD_WITH_OPTIONS,
        EXPORT_TO_XML,
    }
}

@Composable
fun rememberCompositionExporter(): CompositionExporter {
    val clipboardManager = LocalClipboardManager.current
    val snackbarHost = LocalSnackbarHost.current
    val coroutineScope = rememberCoroutineScope()
    return remember(clipboardManager, snackbarHost, coroutineScope) {
        CompositionExporter(clipboardManager, snackbarHost, coroutineScope)
    }
}
