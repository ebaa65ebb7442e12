/*
 * The program's entry point: it loads IxlavikContext, then opens the main window with a File menu
 * for importing fits from XML. The main window's window, key shortcuts manager and window manager
 * are provided through composition locals, and info windows are composed beside it. MainContent
 * shows the tabs. FitTab picks or creates the edited fit, which GraphsTab also reads. Import runs
 * in steps: the menu sets pickingFile, the picker sets importFile, and the dialog adds each fit
 * via FitsContext.add.
 */
package ixlavik

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindow
import ixlavik.storage.StoredFit
import ixlavik.ui.ImportFitsFromXmlDialog
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.graphs.DamageGraphPane
import ixlavik.ui.graphs.DistanceTravelledGraphPane
import ixlavik.ui.graphs.EcmEffectivenessGraphPane
import ixlavik.ui.graphs.SpeedGraphPane
import ixlavik.ui.market.MarketTab
import ixlavik.ui.tournaments.TournamentTab
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.TextDropdownField
import ixlavik.utils.extensionFilenameFilter
import java.io.File

fun main() {
    // Must run before composition, since the composables below read IxlavikContext's lateinit
    // properties.
    IxlavikContext.init()
    application {
        val keyShortcutsManager = remember { KeyShortcutsManager() }
        val windowManager = remember { IxlavikWindowManager() }
        // A non-null file shows the import dialog; it is cleared on import or dismiss.
        var importFile: File? by remember { mutableStateOf(null) }
        var pickingFile by remember { mutableStateOf(false) }
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(width = 1200.dp, height = 800.dp),
            title = "Ixlavik",
            onKeyEvent = keyShortcutsManager::handle,
        ) {
            MenuBar {
                Menu("File") {
                    Item("Import Fits from XML...", onClick = { pickingFile = true })
                }
            }
            CompositionLocalProvider(
                LocalWindow provides window,
                LocalKeyShortcutsManager provides keyShortcutsManager,
                LocalIxlavikWindowManager provides windowManager,
            ) {
                IxlavikTheme {
                    MainContent()
                    if (pickingFile) {
                        NativeReadFilePickerDialog("Import Fits from XML", extensionFilenameFilter(true, "xml")) {
                            // The picker is hidden first. Whatever file it reports becomes
                            // importFile, and a null one shows no dialog.
                            pickingFile = false
                            importFile = it
                        }
                    }
                    importFile?.let { file ->
                        ImportFitsFromXmlDialog(
                            file = file,
                            onImport = { fits ->
                                fits.forEach { IxlavikContext.fits.add(it) }
                                importFile = null
                            },
                            onDismiss = { importFile = null },
                        )
                    }
                }
            }
        }
        // Composed in the application scope rather than inside the main window, so info windows
        // are separate top-level windows; the provider gives them the same manager.
        CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
            windowManager.Windows()
        }
    }
}

/**
 * The main window's tabs: Fit, Graphs, Tournament and Market.
 */
@Composable
fun MainContent() {
    var tab by remember { mutableStateOf(0) }
    // Shared by the Fit and Graphs tabs, so the graphs follow the fit chosen in the Fit tab.
    var editedFit: FitHandle? by remember { mutableStateOf(null) }
    // Index 0 is Fit, 1 Graphs, 2 Tournament, and anything else Market.
    SaveableTabs(listOf("Fit", "Graphs", "Tournament", "Market"), tab, { tab = it }) { selected ->
        when (selected) {
            0 -> FitTab(editedFit) { editedFit = it }
            1 -> GraphsTab(editedFit)
            2 -> TournamentTab()
            else -> MarketTab()
        }
    }
}

/** Tabs of [titles] above the content of the [selected] one; each tab keeps its saveable state while another is shown. */
@Composable
private fun SaveableTabs(titles: List<String>, selected: Int, onSelected: (Int) -> Unit, content: @Composable (Int) -> Unit) {
    // Holds the saveable state of each tab keyed by its index, so rememberSaveable values in a tab
    // survive switching away and back.
    val stateHolder = rememberSaveableStateHolder()
    Column(Modifier.fillMaxSize()) {
        TabRow(selected) {
            titles.forEachIndexed { i, title -> Tab(selected == i, onClick = { onSelected(i) }, text = { Text(title) }) }
        }
        // Only the selected tab's content is composed.
        stateHolder.SaveableStateProvider(selected) { content(selected) }
    }
}

@Composable
private fun FitTab(editedFit: FitHandle?, onFitChosen: (FitHandle) -> Unit) {
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(260.dp).fillMaxHeight().padding(IxlavikTheme.spacing.medium)) {
            // first() below throws when there are no ship types.
            val shipTypes = IxlavikContext.eveData.shipTypes.sortedBy { it.name }
            var shipType by remember { mutableStateOf(shipTypes.first()) }
            TextDropdownField(shipTypes, shipType, { _, it -> shipType = it }, "Ship type", itemText = { it.name })
            IxlavikTheme.RaisedButtonWithText("New Fit", Modifier.fillMaxWidth()) {
                // The new fit is saved and at once becomes the edited fit.
                onFitChosen(IxlavikContext.fits.add(StoredFit("New ${shipType.name}", shipType.id)))
            }
            Divider(Modifier.padding(vertical = IxlavikTheme.spacing.medium))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall)) {
                // handles is a state list, so a fit added anywhere shows here.
                items(IxlavikContext.fits.handles) { handle ->
                    val background = if (handle == editedFit) IxlavikTheme.colors.selectedItemBackground else Color.Unspecified
                    Text(
                        text = handle.storedFit.name,
                        modifier = Modifier.fillMaxWidth().background(background).clickable { onFitChosen(handle) }
                            .padding(IxlavikTheme.spacing.xxxsmall),
                    )
                }
            }
        }
        if (editedFit != null) {
            FitEditor(editedFit, Modifier.fillMaxSize())
        } else {
            Text("Choose a fit, or start a new one.", Modifier.padding(IxlavikTheme.spacing.medium))
        }
    }
}

@Composable
private fun GraphsTab(editedFit: FitHandle?) {
    // Saveable, so within the outer tab holder the chosen pane survives leaving the Graphs tab.
    var pane by rememberSaveable { mutableStateOf(0) }
    SaveableTabs(listOf("Speed", "Distance", "ECM", "Damage"), pane, { pane = it }) { selected ->
        when (selected) {
            0 -> SpeedGraphPane(editedFit)
            1 -> DistanceTravelledGraphPane(editedFit)
            2 -> EcmEffectivenessGraphPane(editedFit)
            else -> DamageGraphPane(editedFit)
        }
    }
}
