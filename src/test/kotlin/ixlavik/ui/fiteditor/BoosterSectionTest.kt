/*
 * Exercises the booster section of the fit editor and the actions behind it. The cases are fitting
 * a booster from the empty row by searching its name, toggling side effects with keyboard
 * shortcuts, pasting booster names from a fake clipboard, and undoing each change. The UI tests
 * act on rows found by test tag and read back both the engine fit and the stored fit. The last
 * test calls the replacement action and the undo queue directly.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import eve.data.BoosterType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.storage.StoredFit.StoredBooster
import ixlavik.storage.StoredFit
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class BoosterSectionTest {
    private fun booster(name: String) = IxlavikContext.eveData.itemTypesByName.getValue(name) as BoosterType

    /**
     * Reinitialises the context on a new empty folder for each fit, so tests share no stored data.
     * The first ship type in the data is enough, since only boosters matter here.
     */
    private fun newFit(vararg boosters: StoredBooster): FitHandle {
        IxlavikContext.init(createTempDirectory().toFile())
        val shipTypeId = IxlavikContext.eveData.shipTypes.first().id
        return IxlavikContext.fits.add(StoredFit("Test", shipTypeId, boosters = boosters.toList()))
    }

    /**
     * engineFitOf is suspending, and runBlocking lets the assertions read the engine fit directly.
     */
    private fun FitHandle.fit() = runBlocking { IxlavikContext.fits.engineFitOf(this@fit) }

    @Test
    fun fitsBoosterFromEmptyRowByNameAndUndoes() = runComposeUiTest {
        val handle = newFit()
        setContent { IxlavikTheme { FitEditor(handle) } }
        // Double-clicking the empty row opens the search field that the text goes into.
        onNodeWithTag("booster-row-empty").performMouseInput { doubleClick() }
        onNode(hasSetTextAction()).performTextInput("Improved")
        onNodeWithText("Improved Blue Pill Booster").performClick()
        onNodeWithTag(TestTags.FitEditor.boosterRow(0)).assertExists()
        // Both the engine fit and the stored fit take the change; the stored fit records it as
        // type id 10156.
        assertEquals(listOf(booster("Improved Blue Pill Booster")), handle.fit().boosters.fitted.map { it.type })
        assertEquals(listOf(10156), handle.storedFit.boosters.map { it.typeId })

        // Ctrl+Z on the row undoes the fitting, and the row disappears.
        onNodeWithTag(TestTags.FitEditor.boosterRow(0)).performKeyInput {
            withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) }
        }
        onNodeWithTag(TestTags.FitEditor.boosterRow(0)).assertDoesNotExist()
        assertEquals(emptyList(), handle.fit().boosters.fitted)
    }

    @Test
    fun sideEffectsUndoToTheStateReadAndPasteKeepsToItsSlot() = runComposeUiTest {
        // Starts with booster 10155 enabled and side effects 0 and 1 active.
        val handle = newFit(StoredBooster(10155, true, listOf(0, 1)))
        // An in-memory clipboard lets the test set what Ctrl+V pastes without touching the system
        // clipboard.
        val clipboard = object : ClipboardManager {
            var content: AnnotatedString? = null
            override fun getText() = content
            override fun setText(annotatedString: AnnotatedString) {
                content = annotatedString
            }
        }
        setContent {
            CompositionLocalProvider(LocalClipboardManager provides clipboard) {
                IxlavikTheme { FitEditor(handle) }
            }
        }
        val row = onNodeWithTag(TestTags.FitEditor.boosterRow(0))
        // The click gives the row focus, so the key shortcuts reach it.
        row.performMouseInput { click() }
        // Counts the active side effects of the single fitted booster.
        fun activeSideEffects() = handle.fit().boosters.fitted.single().let { b -> b.type.sideEffects.count { b.isSideEffectActive(it) } }
        // Alt+Shift+A deactivates all side effects and Alt+A activates them, as the counts below
        // show. Each press waits for idle so the change has landed before the count is read.
        fun sideEffectsShortcut(shift: Boolean) = row.performKeyInput {
            withKeyDown(Key.AltLeft) {
                if (shift) withKeyDown(Key.ShiftLeft) { pressKey(Key.A) } else pressKey(Key.A)
            }
        }.also { waitForIdle() }
        sideEffectsShortcut(shift = true)
        assertEquals(0, activeSideEffects())
        sideEffectsShortcut(shift = false)
        sideEffectsShortcut(shift = false)  // All are active: no action
        assertEquals(2, activeSideEffects())
        // Only two undo entries exist, because the repeated Alt+A did nothing. The first undo
        // brings back 0 active, and the second brings back the 2 active at the start.
        row.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertEquals(0, activeSideEffects())
        row.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertEquals(2, activeSideEffects())

        // Pasting an Exile booster onto the row that holds a Blue Pill booster changes nothing,
        // since a paste keeps to its own slot. Pasting a Blue Pill booster then replaces it.
        clipboard.content = AnnotatedString("Standard Exile Booster")
        row.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        assertEquals(listOf(booster("Standard Blue Pill Booster")), handle.fit().boosters.fitted.map { it.type })
        clipboard.content = AnnotatedString("Improved Blue Pill Booster")
        row.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        assertEquals(listOf(booster("Improved Blue Pill Booster")), handle.fit().boosters.fitted.map { it.type })
    }

    @Test
    fun refittingTheSameTypeGivesNoAction() {
        // Starts from type 10155, disabled. The null result below shows it is the same type as
        // Standard Blue Pill Booster.
        val fit = newFit(StoredBooster(10155, false, emptyList())).fit()
        // Replacing a booster with its own type gives no action, so nothing can be queued.
        assertNull(replaceBoosterAction(fit, booster("Standard Blue Pill Booster"), preserveEnabledState = true))
        val replacement = replaceBoosterAction(fit, booster("Improved Blue Pill Booster"), preserveEnabledState = true)!!
        // The Unconfined dispatcher runs the queue's work at once on the calling thread, so the
        // fit is updated before the next assertion.
        val queue = FitEditorUndoRedoQueue(FitEditorUndoRedoContext(fit, null, null) {}, kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined))
        queue.performAndAppend(replacement)
        // preserveEnabledState keeps the booster disabled as it becomes 10156. Undo restores the
        // original type, still disabled.
        assertEquals(listOf(10156 to false), fit.boosters.fitted.map { it.type.id to it.enabled })
        queue.undo()
        assertEquals(listOf(10155 to false), fit.boosters.fitted.map { it.type.id to it.enabled })
    }
}
