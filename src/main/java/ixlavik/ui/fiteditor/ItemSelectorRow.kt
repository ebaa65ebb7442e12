/*
 * Lets the user pick an item for a slot by typing a query or browsing a market group. The query
 * feeds autoSuggest through produceState, and the list button swaps those suggestions for the
 * market group's filtered items until the next keystroke. Enter or a click reports an item through
 * onItemSelected. Escape, or the cancel key pressed in an empty field, reports onEditingCancelled.
 * The field takes focus when the row first appears.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.PopupProperties
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.GridScope
import compose.widgets.LocalAutoSuggestMenuItemProvider
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField

/**
 * Selects an item for a slot: by name through [autoSuggest], or from the items of [marketGroup]
 * listed with the field's list button; only items that pass [itemFilters] are offered. Escape, or
 * Backspace (Delete if [useDeleteInsteadOfBackspace]) in the empty field, cancels.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : EveItemType> GridScope.GridRowScope.ItemSelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    suggestItem: @Composable RowScope.(T, String) -> Unit,
    inputFieldLabel: String,
    marketGroup: MarketGroup,
    itemFilters: (EveItemType) -> Boolean,
    useDeleteInsteadOfBackspace: Boolean = false,
) {
    var query by remember { mutableStateOf("") }
    var showMarketGroup by remember { mutableStateOf(false) }
    // Recomputed whenever the query, the suggestion source or the filter changes; a null result
    // counts as no suggestions.
    val suggestions by produceState(emptyList<T>(), query, autoSuggest, itemFilters) {
        value = autoSuggest(query).orEmpty().filter(itemFilters)
    }
    // The market group list replaces the suggestions only while showMarketGroup is set, and Enter
    // picks the first entry of whichever list is shown. The cast assumes the group holds items of
    // type T.
    val items = if (showMarketGroup) marketGroup.allItemTypes.filter(itemFilters) as List<T> else suggestions
    val focusRequester = remember { FocusRequester() }
    // Delete can serve as the cancel key in place of Backspace.
    val cancelKey = if (useDeleteInsteadOfBackspace) Key.Delete else Key.Backspace
    // The row fills columns 2 to 6 of the grid.
    cell(2, span = 5) {
        Box {
            IxlavikTheme.TextField(
                value = query,
                onValueChange = {
                    query = it
                    showMarketGroup = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .onKeyShortcut(Key.Escape) { onEditingCancelled() }
                    .onKeyShortcut(KeyShortcut.anyEnter()) { items.firstOrNull()?.let(onItemSelected) }
                    .onKeyShortcut(cancelKey, onPreview = true) {
                        // Handled in the preview pass, before the field sees the key. With text
                        // present, consumeEvent = false lets the key through so it deletes a
                        // character as usual.
                        if (query.isEmpty()) onEditingCancelled() else consumeEvent = false
                    },
                placeholder = { Text(inputFieldLabel) },
                trailingIcon = {
                    Icon(
                        Icons.MenuImageVector,
                        marketGroup.name,
                        Modifier.clickable { showMarketGroup = !showMarketGroup },
                    )
                },
                singleLine = true,
            )
            // The menu is open whenever there are items. The popup isn't focusable, so the field
            // keeps focus and typing goes on while it is shown.
            DropdownMenu(
                expanded = items.isNotEmpty(),
                onDismissRequest = { showMarketGroup = false },
                properties = PopupProperties(focusable = false),
            ) {
                val itemProvider = LocalAutoSuggestMenuItemProvider.current
                for (item in items) {
                    // Each entry is drawn by suggestItem with the current query and selects its
                    // item when clicked.
                    itemProvider.provideDropdownMenuItem(onClick = { onItemSelected(item) }, modifier = Modifier) {
                        suggestItem(item, query)
                    }
                }
            }
        }
    }
    // Keyed on the remembered requester, so focus is requested once, when the row enters the
    // composition.
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }
}
