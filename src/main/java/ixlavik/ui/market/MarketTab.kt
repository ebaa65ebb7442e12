/*
 * Shows the game's item types as one tab per item kind, with a sortable grid and an info column
 * for the selected item. MarketTab holds the selected kind, and MarketPane builds everything else
 * from it. The sorted item list, its selection model and the grid content are remembered in a
 * chain keyed on kind, so switching tabs rebuilds them together. The grid content, the selection
 * collector and the context menu all share one selection model. The header grid sits outside the
 * scrolling body but uses the same widths, alignments and row height, so its columns line up with
 * the rows while it stays in place.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.widgets.SimpleGrid
import compose.widgets.SingleItemListSelectionModel
import compose.widgets.moveSelectionWithKeys
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.ItemTypeInfo
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.MenuItem
import kotlin.jvm.internal.Ref

/**
 * The Market tab: a tab per kind of item, each showing [MarketPane].
 */
@Composable
fun MarketTab() {
    var selectedKind by remember { mutableStateOf(EveItemKind.all.first()) }
    Column(Modifier.fillMaxSize()) {
        // TabRow takes the index of the selected kind, so it relies on selectedKind always being
        // one of EveItemKind.all.
        TabRow(EveItemKind.all.indexOf(selectedKind)) {
            for (kind in EveItemKind.all)
                Tab(kind == selectedKind, onClick = { selectedKind = kind }, text = { Text(kind.title) })
        }
        MarketPane(selectedKind)
    }
}

/**
 * The item types of [kind] sorted by name in a grid, with the selected one's attributes beside it.
 */
@Composable
internal fun MarketPane(kind: EveItemKind<*>) {
    // Recomputed only when kind changes; the items are sorted by name before any row is built.
    val itemTypes = remember(kind) { kind.itemTypes(IxlavikContext.eveData).sortedBy { it.name } }
    // A new selection model is made for each new list, so a selection never points into another
    // kind's items.
    val selectionModel = remember(itemTypes) { SingleItemListSelectionModel<EveItemType>(itemTypes) }
    // A plain Ref rather than state, so writing the container's coordinates on every layout pass
    // causes no recomposition. It is filled at the Box below and passed on to SimpleGridContent.
    val containerCoordinates = remember { Ref.ObjectRef<LayoutCoordinates?>() }
    // One menu state is shared by SimpleGridContent and the ContextMenu below.
    val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }
    // Keyed on selectionModel, which is itself keyed on itemTypes and so on kind, so the grid
    // content is rebuilt whenever the kind changes.
    val gridContent = remember(selectionModel) {
        SimpleGridContent(itemTypes, selectionModel, containerCoordinates, contextMenuState, kind)
    }
    // Reset to null when the kind changes, so the info column is empty until a new selection
    // arrives.
    var shownItemType by remember(kind) { mutableStateOf<EveItemType?>(null) }
    // Restarting with a new selection model cancels the collection for the previous one.
    LaunchedEffect(selectionModel) {
        collectItemTypeSelections(selectionModel) { shownItemType = it }
    }
    // Read here, during composition, because a CompositionLocal cannot be read inside the menu's
    // click callback.
    val windowManager = LocalIxlavikWindowManager.current
    // The header and the body share this row height, so the header lines up with the rows.
    val rowModifier = Modifier.height(32.dp)
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = IxlavikTheme.spacing.small)) {
            SimpleGrid(kind.columnWidths, Modifier.fillMaxWidth(), kind.cellAlignment, rowModifier) {
                row(0) {
                    kind.columnTitles.forEachIndexed { index, title ->
                        cell(index) { Text(title, style = IxlavikTheme.textStyles.caption) }
                    }
                }
            }
            // weight(1f) gives the scrolling body all the height left below the header row.
            Box(Modifier.weight(1f).onGloballyPositioned { containerCoordinates.element = it }) {
                SimpleGrid(
                    kind.columnWidths,
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .moveSelectionWithKeys(selectionModel, selectFirstItemIfNoneSelected = true)
                        .focusWhenClicked(),
                    kind.cellAlignment,
                    rowModifier,
                    selectionModel,
                    IxlavikTheme.colors.selectedItemBackground,
                    { gridContent(this) }
                )
                // Show Info acts on the current selection; with nothing selected the click only
                // closes the menu.
                ContextMenu(contextMenuState.value) {
                    MenuItem("Show Info", onCloseMenu = contextMenuState.value::close) {
                        selectionModel.selectedItem()?.let(windowManager::showItemInfoWindow)
                    }
                }
            }
        }
        // The fixed 300 dp info column scrolls on its own, apart from the grid.
        Column(
            Modifier.width(300.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(IxlavikTheme.spacing.medium)
        ) {
            shownItemType?.let { ItemTypeInfo(it) }
        }
    }
}
