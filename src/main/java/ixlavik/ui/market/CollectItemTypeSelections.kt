/*
 * Sends every non-null selection from the model's snapshot state to the callback. It suspends for
 * as long as it collects.
 */
package ixlavik.ui.market

import androidx.compose.runtime.snapshotFlow

import compose.widgets.SingleItemListSelectionModel

import eve.data.EveItemType

internal suspend fun collectItemTypeSelections(
    itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
    onItemTypeSelected: (EveItemType) -> Unit
) {
    snapshotFlow { itemTypeSelectionModel.selectedItem() }
        .collect {
            it?.let(onItemTypeSelected)
        }
}
