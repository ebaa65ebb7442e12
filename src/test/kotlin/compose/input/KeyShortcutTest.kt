/*
 * This test checks that onKeyShortcut fires only for its key with exactly the listed modifiers. It
 * also checks that a preview handler works, and that a handler which clears consumeEvent lets the
 * same key reach a handler on an outer node. Each handler appends to a list, and the list's final
 * order is what gets asserted.
 */
package compose.input

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.unit.dp
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class KeyShortcutTest {
    @Test
    fun shortcutsMatchTheirKeyAndExactModifiers() = runComposeUiTest {
        // Collects the handlers' labels in the order they fire.
        val hits = mutableListOf<String>()
        setContent {
            Box(Modifier.onKeyShortcut(KeyShortcut.anyEnter()) { hits += "outer enter" }) {
                Box(
                    Modifier.size(10.dp).testTag("box")
                        .onKeyShortcut(KeyShortcut.copyToClipboard) { hits += "copy" }
                        .onKeyShortcut(Key.F2, onPreview = true) { hits += "F2" }
                        .onKeyShortcut(KeyShortcut.anyEnter()) {
                            hits += "enter"
                            consumeEvent = false
                        }
                        .focusable()
                )
            }
        }
        // The command modifier is Meta on macOS and Ctrl elsewhere, and the copy shortcut is
        // expected to match it.
        val command = if (hostOs == OS.MacOS) Key.MetaLeft else Key.CtrlLeft
        onNodeWithTag("box").requestFocus().performKeyInput {
            // A plain C matches no handler, so it adds nothing to the list.
            pressKey(Key.C)
            // Command with C adds "copy".
            withKeyDown(command) { pressKey(Key.C) }
            // Command, Shift and C adds nothing, because the modifiers must match exactly.
            withKeyDown(command) { withKeyDown(Key.ShiftLeft) { pressKey(Key.C) } }
            // Shift with F2 adds nothing; the plain F2 that follows adds "F2".
            withKeyDown(Key.ShiftLeft) { pressKey(Key.F2) }
            pressKey(Key.F2)
            // NumPadEnter counts as an Enter for anyEnter(); the inner handler runs first and,
            // since it does not consume the event, the outer one runs after it.
            pressKey(Key.NumPadEnter)
        }
        // Not consuming the Enter lets it reach the outer handler
        assertEquals(listOf("copy", "F2", "enter", "outer enter"), hits)
    }
}
