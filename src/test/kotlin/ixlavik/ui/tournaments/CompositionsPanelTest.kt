/*
 * Tests the tournament compositions panel against the shared context's tournament. The first test
 * drives the UI: it creates a composition with a tagged button and names it, then duplicates it
 * through the context menu. It then deletes it, which needs a confirmation dialog. After each step
 * it reads the names straight from the tournament. The second test round-trips a composition
 * through its clipboard text under different export options and checks two texts that parse to
 * null.
 */
package ixlavik.ui.tournaments

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.CompositionExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.storage.StoredFit
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.StoredComposition.StoredCompositionShip
import ixlavik.ui.IxlavikTheme
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class CompositionsPanelTest {
    @Test
    fun createsRenamesDuplicatesAndDeletesCompositions() = runComposeUiTest {
        IxlavikContext.init(createTempDirectory().toFile())
        val tournament = IxlavikContext.tournaments.tournament
        // Read live from the tournament, so each call reflects the last UI action.
        fun names() = tournament.compositions.map { it.name }
        setContent { IxlavikTheme { CompositionsPanel(tournament, {}, {}) } }

        onNodeWithTag("new-comp-button").performClick()
        // The new composition's name field starts as New Composition; replacing that text and
        // pressing Enter commits the name Alpha.
        onNode(hasSetTextAction() and hasText("New Composition")).performTextReplacement("Alpha")
        onNode(hasSetTextAction() and hasText("Alpha")).performKeyInput { pressKey(Key.Enter) }
        assertEquals(listOf("Alpha"), names())

        onNodeWithText("Alpha").performMouseInput { rightClick() }
        onNodeWithText("Duplicate").performClick()
        // Duplicating adds Alpha copy with its name field open; Escape closes the field and the
        // copy stays, as the next assertion shows.
        onNode(hasSetTextAction() and hasText("Alpha copy")).performKeyInput { pressKey(Key.Escape) }
        assertEquals(listOf("Alpha", "Alpha copy"), names())

        onNodeWithText("Alpha").performMouseInput { rightClick() }
        onNodeWithText("Delete").performClick()
        // The first Delete only opens the confirmation, so both compositions remain until the
        // dialog's own Delete is clicked.
        assertEquals(2, names().size)
        onNodeWithText("Delete Alpha?").assertExists()
        onNodeWithText("Delete").performClick()
        waitForIdle()
        assertEquals(listOf("Alpha copy"), names())
    }

    @Test
    fun clipboardTextPastesBack() {
        IxlavikContext.init(createTempDirectory().toFile())
        // Maps an item name to its type id; getValue throws for an unknown name.
        val id = { name: String -> IxlavikContext.eveData.itemTypesByName.getValue(name).id }
        val fit = IxlavikContext.fits.add(StoredFit("Drone boat", id("Vexor")))
        // One active ship with a fit and one inactive ship without a fit, plus a two-line note, so
        // each export option changes the round-trip result.
        val stored = StoredComposition("Fleet", listOf(
            StoredCompositionShip(id("Vexor"), fit.fitId),
            StoredCompositionShip(id("Rifter"), null, active = false),
        ), "Note\nline 2")
        val composition = IxlavikContext.tournaments.tournament.addComposition(stored)

        val everything = CompositionExportOptionSettings(includeFits = true, includeNote = true, includeInactiveShips = true)
        assertEquals(stored, compositionFromClipboardText(clipboardText(composition, everything)))
        assertEquals(
            StoredComposition("Fleet", listOf(StoredCompositionShip(id("Vexor"), null), stored.ships[1])),
            compositionFromClipboardText(clipboardText(composition, ExportCompositionOnly))
        )
        val activeOnly = CompositionExportOptionSettings(includeInactiveShips = false)
        // Without inactive ships, only the first ship's type survives the round trip.
        assertEquals(listOf(id("Vexor")), compositionFromClipboardText(clipboardText(composition, activeOnly))!!.ships.map { it!!.shipTypeId })
        // Plain ship names without a Composition line don't parse, and a composition naming an
        // unknown ship parses to null as a whole.
        assertNull(compositionFromClipboardText("Rifter\nVexor"))
        assertNull(compositionFromClipboardText("Composition: Fleet\nNo Such Ship"))
    }
}
