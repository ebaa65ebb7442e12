/*
 * Shows a stored fit for editing once it is loaded, and draws nothing until then. It keeps one
 * undo queue per loaded fit, binds undo and redo both to the window and to the grid, and passes
 * the fit and the queue to its rows through composition locals. The module, drone and booster
 * sections are laid out in one grid, each one starting on the row after the rows used by the ones
 * before it. The remaining helpers draw section titles, type icons and text cells inside that
 * grid.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.onKeyShortcut
import compose.utils.LocalKeyShortcutsManager
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.TextAndTooltip
import kotlinx.coroutines.launch

/** The fit being edited. */
val LocalFit = staticCompositionLocalOf<Fit> { error("No fit being edited") }

/**
 * Seven grid columns: column 1 holds the type icon and column 2, of unspecified width, the name;
 * rows spanning columns 2 to 6 and title rows spanning all of them depend on this count.
 */
private val columnWidths = listOf(28.dp, 28.dp, Dp.Unspecified, 60.dp, 60.dp, 120.dp, 220.dp)

/**
 * The fit editor of the stored fit [fitHandle]: its module, drone and booster rows, with undo and
 * redo keys.
 */
@Composable
fun FitEditor(fitHandle: FitHandle, modifier: Modifier = Modifier) {
    // Starts at null and loads the engine fit again whenever fitHandle changes.
    val loadedFit by produceState<Fit?>(null, fitHandle) {
        value = IxlavikContext.fits.engineFitOf(fitHandle)
    }
    val fit = loadedFit ?: return
    val coroutineScope = rememberCoroutineScope()
    val snackbarHost = LocalSnackbarHost.current
    val slotSelectionModel = LocalSlotSelectionModel.current
    val moduleSlotGroupsState = LocalModuleSlotGroupsState.current
    // The queue, and so its undo and redo stacks, is recreated when the loaded fit changes. Errors
    // are shown by launching a snackbar in the composition's coroutine scope.
    val undoRedoQueue = remember(fit) {
        val context = FitEditorUndoRedoContext(fit, slotSelectionModel, moduleSlotGroupsState) {
            coroutineScope.launch { snackbarHost.showSnackbar(it) }
        }
        FitEditorUndoRedoQueue(context, coroutineScope)
    }
    // Also at the window's level, for when no row has the focus (e.g. after clearing one)
    val keyShortcutsManager = LocalKeyShortcutsManager.current
    keyShortcutsManager.register(FitEditorKeyShortcuts.undo) { undoRedoQueue.undo() }
    // Redo has several shortcuts, each registered separately, while undo has one.
    for (redoShortcut in FitEditorKeyShortcuts.redo)
        keyShortcutsManager.register(redoShortcut) { undoRedoQueue.redo() }
    CompositionLocalProvider(LocalFit provides fit, LocalFitEditorUndoRedoQueue provides undoRedoQueue) {
        SimpleGrid(
            columnWidths = columnWidths,
            modifier = modifier
                .fillMaxSize()
                .onKeyShortcut(FitEditorKeyShortcuts.undo) { undoRedoQueue.undo() }
                .onKeyShortcut(FitEditorKeyShortcuts.redo) { undoRedoQueue.redo() }
                .verticalScroll(rememberScrollState())
                .padding(IxlavikTheme.spacing.horizontalEdgeMargin),
        ) {
            // Each section returns how many rows it used, so the next one starts after them; a
            // section is first only if every section before it used none, e.g. drones when no
            // module rows exist.
            var rowIndex = 0
            rowIndex += ModuleSlotsSection(rowIndex, fit)
            rowIndex += DroneSection(rowIndex, rowIndex == 0, fit)
            BoosterSection(rowIndex, rowIndex == 0, fit)
        }
    }
}

/** A row with the title of a section of the fit editor. */
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, title: AnnotatedString) {
    // Only a section that isn't first gets the large top gap.
    row(rowIndex, Modifier.padding(top = if (isFirst) 0.dp else IxlavikTheme.spacing.large)) {
        cell(0, span = columnWidths.size) {
            Text(title, style = IxlavikTheme.textStyles.mediumHeading)
        }
    }
}

/** The icon of the item's type, in the row's type icon column. */
@Composable
fun GridScope.GridRowScope.TypeIconCell(item: FitItem<*>) {
    // Column 1 is the type icon column of columnWidths.
    cell(1) {
        Icons.EveItemType(item.type, Modifier.size(IxlavikTheme.sizes.fitEditorSlotRowHeight))
    }
}

/** The text, with its tooltip, of a cell; nothing when null. */
@Composable
fun TextAndTooltipCell(textAndTooltip: TextAndTooltip?, modifier: Modifier = Modifier) {
    if (textAndTooltip != null)
        // The text stays on one line and ends in an ellipsis when it doesn't fit.
        Text(textAndTooltip.primaryText, modifier.tooltip(textAndTooltip.tooltip), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

class ValueWithDescription(val value: String, val description: String)

/** Values with their descriptions, one a line, as a tooltip shows them. */
@Composable
fun ValueWithDescriptionTable(items: List<ValueWithDescription>) {
    Column {
        for (item in items)
            Text("${item.value} ${item.description}")
    }
}

/**
 * Lets callers pass the rows as separate arguments.
 */
@Composable
fun ValueWithDescriptionTable(vararg items: ValueWithDescription) = ValueWithDescriptionTable(items.asList())
