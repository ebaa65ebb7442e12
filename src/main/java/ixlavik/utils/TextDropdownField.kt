/*
 * The field never stores its selection; it shows itemText of whatever value the caller passes. The
 * only local state is the expanded flag, which ExposedDropdownMenuBox toggles when the field is
 * clicked. The menu lists the options in order. A click on an option collapses the menu and
 * reports that option's index and the option itself, so the caller must pass the new value back in
 * for the field to show it.
 */
package ixlavik.utils

import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField

/**
 * A read-only text field showing [value], whose dropdown menu lets one of [options] be picked;
 * [onValueChange] gets the picked option and its index.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun <T> TextDropdownField(
    options: List<T>,
    value: T,
    onValueChange: (Int, T) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    itemText: (T) -> String = { it.toString() },
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // The change handler is empty because the field is read-only; the text only changes
        // through value.
        IxlavikTheme.TextField(
            value = itemText(value),
            onValueChange = { },
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        )
        // A dismiss request collapses the menu without reporting a value.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The index is the option's position in the list, so equal options still report
            // different indexes.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    onClick = {
                        expanded = false
                        onValueChange(index, option)
                    }
                ) {
                    Text(itemText(option))
                }
            }
        }
    }
}
