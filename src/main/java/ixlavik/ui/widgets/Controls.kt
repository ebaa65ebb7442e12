/*
 * Provides small labelled controls and a search field for the Ixlavik UI. None of the controls
 * holds its own state. Each one draws the value it is given and reports changes through a callback
 * or a MutableState. SearchField can also register a keyboard shortcut that moves focus into it.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Checkbox
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import compose.input.KeyShortcut
import compose.utils.LocalKeyShortcutsManager
import ixlavik.ui.Icon
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField

/**
 * A row that toggles its selection when clicked, marked with a checkmark while selected.
 */
@Composable
fun CheckmarkedRow(
    selected: Boolean,
    onSelectedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The row never stores the state: a click only reports the flipped value, so the caller must
    // pass the new selected value back.
    Row(
        modifier = modifier.clickable { onSelectedChanged(!selected) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-size box keeps its space even when unselected, so the content of checked and
        // unchecked rows lines up.
        Box(Modifier.size(IxlavikTheme.sizes.menuItemIcon)) {
            if (selected)
                Icon(IxlavikTheme.iconStyle.Check)
        }
        Spacer(Modifier.width(IxlavikTheme.spacing.xxsmall))
        content()
    }
}

/**
 * A checkbox with a label whose whole row toggles the given MutableState.
 */
@Composable
fun CheckboxedText(label: String, value: MutableState<Boolean>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.toggleable(value.value, role = Role.Checkbox) { value.value = it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null so that only the row handles the click, and one click toggles
        // the value once.
        Checkbox(checked = value.value, onCheckedChange = null)
        Text(label)
    }
}

/**
 * A radio button with a label whose whole row is selectable. As with CheckboxedText, the button
 * passes clicks to the row, and onClick runs once per click.
 */
@Composable
fun RadioButtonWithText(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier.selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

/**
 * A text field for a search query; [searchShortcut] focuses it.
 */
@Composable
fun SearchField(
    modifier: Modifier = Modifier,
    searchText: String,
    placeholderText: String,
    searchShortcut: KeyShortcut? = null,
    onSearched: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // Without a shortcut nothing is registered; with one, the shortcut is registered on each
    // composition and focuses the field through the requester attached below.
    if (searchShortcut != null) {
        LocalKeyShortcutsManager.current.register(searchShortcut) {
            focusRequester.requestFocus()
        }
    }
    // The field shows searchText and passes each edit to onSearched, so the caller must feed the
    // new text back for the field to change.
    IxlavikTheme.TextField(
        value = searchText,
        onValueChange = onSearched,
        modifier = modifier.focusRequester(focusRequester),
        placeholder = { Text(placeholderText) },
        leadingIcon = { Icons.Search() },
        singleLine = true,
    )
}
