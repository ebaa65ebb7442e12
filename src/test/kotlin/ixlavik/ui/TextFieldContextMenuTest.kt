/*
 * Checks the context menu that the theme installs. Given only Cut, Copy and Paste items, it must
 * show each with its keyboard shortcut, run the action of the item clicked, and close.
 */
package ixlavik.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import compose.input.KeyShortcut
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class TextFieldContextMenuTest {

    @Test
    fun textFieldMenuShowsCutCopyPasteWithShortcutsAndPicksThem() = runComposeUiTest {
        val picked = mutableListOf<String>()
        // The test owns the menu state and opens the menu itself, so no text field is needed.
        val state = ContextMenuState()
        // The items a text field gives its context menu, drawn by the representation the theme installs
        setContent {
            IxlavikTheme {
                LocalContextMenuRepresentation.current.Representation(state) {
                    listOf("Cut", "Copy", "Paste").map { ContextMenuItem(it) { picked += it } }
                }
            }
        }
        // The items carry only a label and an action, so the shortcut shown beside each must come
        // from the representation.
        for ((item, shortcut) in listOf(
            "Cut" to KeyShortcut.cutToClipboard,
            "Copy" to KeyShortcut.copyToClipboard,
            "Paste" to KeyShortcut.pasteFromClipboard,
        )) {
            // The menu is reopened for every item, because each click closes it.
            state.status = ContextMenuState.Status.Open(Rect(10f, 10f, 20f, 20f))
            onNodeWithText(shortcut.displayString()).assertExists()
            onNodeWithText(item).performClick()
            // After the click the item is gone and the state is Closed.
            onNodeWithText(item).assertDoesNotExist()
            assertEquals(ContextMenuState.Status.Closed, state.status)
        }
        // Each click ran only its own action, once, in order.
        assertEquals(listOf("Cut", "Copy", "Paste"), picked)
    }
}
