package ixlavik.ui.tournaments

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import compose.widgets.SingleItemListSelectionModel
import ixlavik.tournaments.Composition

/**
 * The state of the shown list of compositions: its selection and the composition being renamed.
 */
internal class CompositionsListState(
    val compositions: List<Composition>,
    val lazyListState: LazyListState,
    val isQueryEmpty: Boolean,
) {
    val selectionModel = SingleItemListSelectionModel(compositions)

    var compositionBeingRenamed: Composition? by mutableStateOf(null)
}
