/*
 * The editor holds a TextFieldValue that starts with the whole name selected. Enter, Escape and
 * focus loss all call finish, and a finished flag lets only the first call count. Focus is
 * requested once, when the editor first enters the composition. onRename gets only a trimmed name
 * that is non-blank and differs from the old one, and onEditingFinished is called every time the
 * editing ends.
 */
package ixlavik.utils

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import ixlavik.ui.FocusRequestAction

/**
 * An in-place editor of an item's name, focused with the whole name selected. Enter or losing the
 * focus renames the item (unless the name is blank or unchanged), Escape cancels; either way the
 * editing is then finished.
 */
@Composable
fun ItemNameEditor(
    name: String,
    modifier: Modifier = Modifier,
    onRename: (String) -> Unit,
    onEditingFinished: () -> Unit,
) {
    // With no key given to remember, a later change of name does not reset the text being typed.
    var value by remember { mutableStateOf(TextFieldValue(name, TextRange(0, name.length))) }
    var finished by remember { mutableStateOf(false) }
    // onFocusChanged also reports the initial unfocused state; without this flag, that report
    // would finish the editing before focus ever arrives.
    var hadFocus by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Later calls return at once, so a focus loss after Enter or Escape neither renames again nor
    // finishes twice.
    fun finish(rename: Boolean) {
        if (finished) return
        finished = true
        // For example, "  Fit  " becomes "Fit"; a name of only spaces becomes empty, so there is
        // no rename, but the editing still ends.
        val newName = value.text.trim()
        if (rename && newName.isNotEmpty() && newName != name)
            onRename(newName)
        onEditingFinished()
    }

    BasicTextField(
        value = value,
        onValueChange = { value = it },
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
        cursorBrush = SolidColor(LocalContentColor.current),
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged {
                if (it.isFocused) hadFocus = true
                else if (hadFocus) finish(rename = true)
            }
            .onPreviewKeyEvent {
                // Key-up events and all other keys return false and carry on to the field.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (it.key) {
                    Key.Enter, Key.NumPadEnter -> finish(rename = true)
                    Key.Escape -> finish(rename = false)
                    else -> return@onPreviewKeyEvent false
                }
                // Returning true consumes Enter and Escape, so neither the text field nor later
                // key handlers see them.
                true
            }
    )
    // The Unit key runs the request once per entry into the composition.
    LaunchedEffect(Unit) {
        FocusRequestAction(focusRequester)(this)
    }
}
