/*
 * SlotRow keeps an editing flag. While it is false, the row's modifier chain handles Enter, the
 * context actions' shortcuts and the caller's shortcuts, takes focus on click, starts editing on a
 * double tap and opens the context menu. While editing, only the caller's modifier is kept, so
 * keys go to the editor. When editing ends, a LaunchedEffect gives the focus back to the row.
 * SlotRowStaticContent puts the context menu in cell 0 and draws the static content, in the error
 * colour when the row is invalid.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenu
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.widgets.GridScope
import compose.widgets.LocalRowIndex
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.MenuItem
import ixlavik.ui.fiteditor.SlotContextAction
import ixlavik.ui.fiteditor.toModifier

/**
 * A fit editor row at [LocalRowIndex] showing [staticSlotContent]; Enter or a double click switches
 * it to [editSlotContent] until that completes the editing. The row, when focused, performs
 * [keyShortcuts] and the shortcuts of [contextActions], which its context menu lists, followed by
 * [contextActionsAfterSeparator]. An invalid row shows its content in the error colour.
 */
@Suppress("DEPRECATION")
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    keyShortcuts: Modifier = Modifier,
    contextActions: List<SlotContextAction> = emptyList(),
    contextActionsAfterSeparator: (@Composable ColumnScope.(closeMenu: () -> Unit) -> Unit)? = null,
    isValid: Boolean = true,
    editSlotContent: (@Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit)? = null,
    staticSlotContent: @Composable GridScope.GridRowScope.() -> Unit,
) {
    // editing decides whether the editor or the static content is drawn; onEditingCompleted clears
    // it.
    var editing by remember { mutableStateOf(false) }
    // This stays false until editing first starts, so a row that has just been composed does not
    // take the focus from the effect below.
    var wasEditing by remember { mutableStateOf(false) }
    val menuState = remember { DropdownMenuState() }
    val focusRequester = remember { FocusRequester() }
    // Without an editor, Enter and a double tap do nothing.
    val startEditing = { if (editSlotContent != null) editing = true }
    // The effect is keyed on editing, so it runs again each time the flag flips.
    LaunchedEffect(editing) {
        // Give the focus back to the row when editing ends
        if (editing) wasEditing = true
        else if (wasEditing) focusRequester.requestFocus()
    }

    // The key shortcuts come before the focus target, to get the key events of the focused row
    val rowModifier = if (editing) modifier else modifier
        .onKeyShortcut(KeyShortcut.anyEnter()) { startEditing() }
        .then(contextActions.toModifier())
        .then(keyShortcuts)
        .focusRequester(focusRequester)
        .focusWhenClicked()
        .pointerInput(editSlotContent == null) {
            // The gesture detector is keyed on whether an editor exists, so it restarts when the
            // row becomes editable or stops being editable.
            detectTapGestures(onDoubleTap = { startEditing() })
        }
        .onOpenContextMenu { position ->
            focusRequester.requestFocus()
            // The row is focused first so that its shortcuts apply while the menu is open; the
            // menu opens at the given position.
            menuState.status = DropdownMenuState.Status.Open(position)
        }
    // The row index comes from LocalRowIndex, and the row height never drops below the theme's
    // slot row height.
    row(LocalRowIndex.current, rowModifier.heightIn(min = IxlavikTheme.sizes.fitEditorSlotRowHeight)) {
        if (editing) {
            // Clearing editing here is what makes the LaunchedEffect request the focus back.
            editSlotContent?.invoke(this) { editing = false }
        } else {
            SlotRowStaticContent(menuState, contextActions, contextActionsAfterSeparator, isValid, staticSlotContent)
        }
    }
}

/**
 * Composes the row's context menu and its static content for SlotRow.
 */
@Suppress("DEPRECATION")
@Composable
private fun GridScope.GridRowScope.SlotRowStaticContent(
    menuState: DropdownMenuState,
    contextActions: List<SlotContextAction>,
    contextActionsAfterSeparator: (@Composable ColumnScope.(closeMenu: () -> Unit) -> Unit)?,
    isValid: Boolean,
    staticSlotContent: @Composable GridScope.GridRowScope.() -> Unit,
) {
    // The menu sits in cell 0 at its top start; the DropdownMenuState carries the position the
    // menu opens at.
    cell(0, alignment = Alignment.TopStart) {
        ContextMenu(menuState) {
            val closeMenu = menuState::close
            // This is checked over all actions, including those hidden from the menu, and is
            // passed to every item.
            val hasKeyShortcuts = contextActions.any { it.shortcuts.isNotEmpty() }
            // Separators only between shown items
            val shownActions = contextActions.filter { it.showInContextMenu || (it === SlotContextAction.separator) }
            shownActions.forEachIndexed { index, action ->
                if (action !== SlotContextAction.separator)
                    MenuItem(action, hasKeyShortcuts, closeMenu)
                else if ((index > 0) && (index < shownActions.lastIndex) && (shownActions[index - 1] !== action))
                    MenuSeparator()
            }
            // These extra items come after the listed actions and get the same close callback.
            contextActionsAfterSeparator?.invoke(this, closeMenu)
        }
    }
    // An invalid row overrides LocalContentColor, so the static content is drawn in the error
    // content colour.
    if (isValid)
        staticSlotContent()
    else CompositionLocalProvider(LocalContentColor provides IxlavikTheme.colors.base().errorContent) {
        staticSlotContent()
    }
}
