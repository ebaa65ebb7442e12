/*
 * Draws one grid row per sorted item type, with alternating backgrounds and scrolling to the
 * selected row. A context-menu gesture selects the row's item, then opens the dropdown at the
 * click point. The point is turned into coordinates local to the container, whose coordinates come
 * from a shared Ref. The item kind draws the row's cells.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

import compose.input.onOpenContextMenu
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.widgets.GridScope
import compose.widgets.SingleItemListSelectionModel

import eve.data.EveItemType

import kotlin.jvm.internal.Ref

import ixlavik.ui.IxlavikTheme

internal class SimpleGridContent(
    private val sortedItemTypes: List<EveItemType>,
    private val itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
    private val dropdownContainerCoordinates: Ref.ObjectRef<LayoutCoordinates?>,
    private val contextMenuState: MutableState<DropdownMenuState>,
    private val itemKind: EveItemKind<*>
) : @Composable (GridScope) -> Unit {

    @Composable
    override fun invoke(scope: GridScope) {
        sortedItemTypes.forEachIndexed { index, itemType ->
            val rowCoords = remember { Ref.ObjectRef<LayoutCoordinates?>() }

            val modifier =
                Modifier
                    .onGloballyPositioned { rowCoords.element = it }
                    .background(IxlavikTheme.colors.alternatingRowBackground(index))
                    .bringIntoViewWhenSelectedWithMargins()

            scope.row(index, modifier
                .onOpenContextMenu { clickCoords ->
                    itemTypeSelectionModel.selectItem(itemType)
                    // If the container or the row has not been positioned yet, the menu stays
                    // closed, but the item is still selected.
                    dropdownContainerCoordinates.element?.let { containerCoords ->
                        rowCoords.element?.let { rowBounds ->
                            contextMenuState.value.status = DropdownMenuState.Status.Open(
                                containerCoords.localPositionOf(rowBounds, clickCoords)
                            )
                        }
                    }
                }
                .then(scope.defaultRowModifier)
            ) {
                itemKind.ItemRow(this, itemType)
            }
        }
    }
}
