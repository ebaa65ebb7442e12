package ixlavik.ui

import androidx.compose.material.TextField
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import compose.input.KeyShortcut
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * A clipboard of its own, as the system one is missing when headless.
 */
@OptIn(ExperimentalComposeUiApi::class)
private class TestClipboard : Clipboard {
    override val nativeClipboard = java.awt.datatransfer.Clipboard("test")
    override suspend fun getClipEntry() = nativeClipboard.getContents(null)?.let { ClipEntry(it) }
    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        nativeClipboard.setContents(clipEntry?.nativeClipEntry as java.awt.datatransfer.Transferable?, null)
    }
}

@OptIn(ExperimentalTestApi::class)
class TextFieldContextMenuTest {

    @Test
    fun cutCopyAndPaste() = runComposeUiTest {
        var value by mutableStateOf(TextFieldValue("Hello"))
        setContent {
            IxlavikTheme {
                CompositionLocalProvider(LocalClipboard provides TestClipboard()) {
                    TextField(value, { value = it }, Modifier.testTag("field"))
                }
            }
        }
        val field = onNodeWithTag("field")
        fun pick(item: String, shortcut: KeyShortcut) {
            field.performMouseInput { rightClick() }
            // The program's menu items show their key shortcuts
            onNodeWithText(shortcut.displayString()).assertExists()
            onNodeWithText(item).performClick()
            waitForIdle()
        }

        field.performTextInputSelection(TextRange(0, 5))
        pick("Copy", KeyShortcut.copyToClipboard)
        field.performTextInputSelection(TextRange(5))
        pick("Paste", KeyShortcut.pasteFromClipboard)
        assertEquals("HelloHello", value.text)

        field.performTextInputSelection(TextRange(0, 5))
        pick("Cut", KeyShortcut.cutToClipboard)
        assertEquals("Hello", value.text)
    }
}
