/*
 * Exercises the drone section of the fit editor. The cases are adding a group from the empty row,
 * resizing it by keys with undo, the size chosen when a group is replaced, which new groups start
 * active under the ship's bandwidth and active-drone limits, and the mutation dialog with its
 * undo. Every test uses ship 626, the Vexor. The UI tests act on rows found by test tag, while the
 * others call replacementGroupSize and the undo queue directly.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import eve.data.DroneType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DroneSectionTest {
    private fun drone(name: String) = IxlavikContext.eveData.itemTypesByName.getValue(name) as DroneType

    /**
     * Each fit gets a fresh data folder and context, so stored fits from other tests never appear.
     */
    private fun newFit(shipTypeId: Int, vararg drones: StoredDroneGroup): FitHandle {
        IxlavikContext.init(createTempDirectory().toFile())
        return IxlavikContext.fits.add(StoredFit("Test", shipTypeId, drones = drones.toList()))
    }

    private fun FitHandle.fit() = runBlocking { IxlavikContext.fits.engineFitOf(this@fit) }

    @Test
    fun addsGroupFromEmptyRowChangesItsSizeAndUndoes() = runComposeUiTest {
        val handle = newFit(626)  // Vexor: 5 active drones
        setContent { IxlavikTheme { FitEditor(handle) } }
        onNodeWithTag("drone-row-empty").performMouseInput { doubleClick() }
        onNode(hasSetTextAction()).performTextInput("Hobgoblin II")
        // The suggestion offers 5 drones, the Vexor's active limit. The group is stored as type
        // 2456, size 5, active.
        onNodeWithText("5x Hobgoblin II").performClick()
        assertEquals(listOf(Triple("Hobgoblin II", 5, true)), handle.fit().drones.all.map { Triple(it.type.name, it.size, it.active) })
        assertEquals(listOf(StoredDroneGroup(2456, 5, true)), handle.storedFit.drones)

        val row = onNodeWithTag(TestTags.FitEditor.droneRow(0))
        // Only Z is pressed with Ctrl, for undo; = and − change the size of the focused row. Each
        // press waits for idle so the change is applied before checking.
        fun press(key: Key) = row.performKeyInput { if (key == Key.Z) withKeyDown(Key.CtrlLeft) { pressKey(key) } else pressKey(key) }.also { waitForIdle() }
        fun sizes() = handle.fit().drones.all.map { it.size }
        // The click focuses the row, so key presses reach it.
        row.performMouseInput { click() }
        press(Key.Equals)  // Above the maximum: ignored
        press(Key.Minus)
        assertEquals(listOf(4), sizes())
        press(Key.Equals)
        assertEquals(listOf(5), sizes())
        // The ignored = made no undo entry. Two undos take back = and −, leaving 5, and a third
        // removes the group added from the search.
        repeat(2) { press(Key.Z) }
        assertEquals(listOf(5), sizes())
        press(Key.Z)
        assertEquals(emptyList(), sizes())
    }

    @Test
    fun replacementGroupSizeKeepsTheSizeOfTheSameTypeAndNeverGrowsTheGroup() {
        val fit = newFit(626, StoredDroneGroup(2456, 3, true)).fit()
        val group = fit.drones.all.single()
        // Calls replacementGroupSize with the Vexor's 125 m³ bay and 5 active drones, and a
        // bandwidth that defaults to 75.
        fun size(type: String, current: ixlavik.fitting.DroneGroup?, bandwidth: Double = 75.0) =
            replacementGroupSize(bandwidth, 125, 5, current, drone(type))
        // Replacing a group with the same type keeps size 3, even where 5 Mbit/s would allow only
        // 1 Hobgoblin.
        assertEquals(3, size("Hobgoblin II", group, bandwidth = 5.0))
        // A different type keeps the current size 3 rather than growing to the 5 that 75 Mbit/s
        // allows for Hammerheads. It shrinks to 20 / 10 = 2 when bandwidth is short.
        assertEquals(3, size("Hammerhead II", group))
        assertEquals(2, size("Hammerhead II", group, bandwidth = 20.0))
        // With no current group the limits alone decide, giving 5.
        assertEquals(5, size("Hammerhead II", null))
    }

    @Test
    fun newGroupIsActiveOnlyWithinBandwidthAndActiveDroneLimits() {
        // Vexor: 75 Mbit/s, 5 active drones; Garde II takes 25, Hammerhead II 10, Hobgoblin II 5
        val fit = newFit(626, StoredDroneGroup(28211, 2, true)).fit()
        // The Unconfined dispatcher runs each action at once, so every add sees the groups added
        // before it.
        val queue = FitEditorUndoRedoQueue(FitEditorUndoRedoContext(fit, null, null) {}, CoroutineScope(Dispatchers.Unconfined))
        // Each add appends a new, unmutated group at the end, its index being the current group
        // count.
        fun add(type: String, size: Int) = queue.performAndAppend(
            DroneGroupReplacement(fit, null, DroneGroupInfo(fit.drones.all.size, drone(type), size, null))
        )
        add("Hammerhead II", 3)  // 80 Mbit/s, 5 drones
        add("Hobgoblin II", 3)  // 65 Mbit/s, 5 drones
        add("Hobgoblin II", 1)  // 70 Mbit/s, 6 drones
        // Only active groups count toward the limits. The starting pair takes 50 Mbit/s, and the
        // inactive Hammerheads are left out of the 65 Mbit/s. The last Hobgoblin group is off
        // because it would make 6 active drones, over the limit of 5.
        assertEquals(listOf(true, false, true, false), fit.drones.all.map { it.active })
    }

    @Test
    fun mutationDialogChangesTheFitLiveAndUndoesInOneStep() = runComposeUiTest {
        // Group 0 is one plain Hobgoblin II. Group 1 is two Hobgoblins already mutated, with hp at
        // 200.
        val handle = newFit(
            626,
            StoredDroneGroup(2456, 1, true),
            StoredDroneGroup(2456, 2, true, StoredMutation(60460, mapOf("damageMultiplier" to 2.0, "maxVelocity" to 4000.0, "maxRange" to 1500.0, "hp" to 200.0))),
        )
        val hp = IxlavikContext.eveData.attribute("hp")
        setContent { IxlavikTheme { FitEditor(handle) } }
        fun types() = handle.fit().drones.all.map { it.type }
        // Reads the mutated hp of a group's type, or null when the type is not mutated.
        fun hp(index: Int) = types()[index].mutation?.mutatedAttributesAndValues()?.toMap()?.get(hp)
        fun row(index: Int) = onNodeWithTag(TestTags.FitEditor.droneRow(index))
        // Undo and redo are sent to row 0 whichever group changed. Ctrl+Y is redo.
        fun undoOrRedo(key: Key = Key.Z) = row(0).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(key) } }.also { waitForIdle() }
        // Opens the row's context menu with a right click and picks the named item.
        fun openDialog(index: Int, menuItem: String) {
            row(index).performMouseInput { rightClick() }
            onNodeWithText(menuItem).performClick()
        }
        // The sliders of damageMultiplier, maxVelocity, maxRange, hp
        fun setHp(value: Float) = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[3]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

        row(0).performMouseInput { click() }
        // At size 1 the − key does nothing and adds no undo entry, as the undos below show.
        row(0).performKeyInput { pressKey(Key.Minus) }  // Below 1: ignored
        openDialog(0, "Mutate")
        // Moving a slider changes the fit at once, while the dialog is still open. The type
        // becomes a mutated one named after its base type.
        setHp(220f)
        assertEquals("Mutated Hobgoblin II", types()[0].name)
        assertEquals(220.0, hp(0))
        onNodeWithText("Close").performClick()
        // For a group that is already mutated, the menu item is Edit Mutation.
        openDialog(1, "Edit Mutation")
        setHp(180f)
        // Reset puts hp back to 200, not the 180 just set.
        onNodeWithText("Reset").performClick()
        assertEquals(200.0, hp(1))
        setHp(220f)
        assertEquals(220.0, hp(1))
        onNodeWithText("Close").performClick()
        // After Close, the stored fit holds the new hp.
        assertEquals(220.0, handle.storedFit.drones[1].mutation?.values?.get("hp"))

        // One undo takes back the whole edit of group 1, two slider moves and a reset, returning
        // hp to 200. The next undo removes the mutation from group 0, and the sizes show that the
        // ignored − left no entry.
        undoOrRedo()
        assertEquals(200.0, hp(1))
        undoOrRedo()
        assertEquals(drone("Hobgoblin II"), types()[0])
        assertEquals(listOf(1, 2), handle.fit().drones.all.map { it.size })
        // Redo reapplies group 0's mutation with hp 220.
        undoOrRedo(Key.Y)
        assertEquals(220.0, hp(0))

        // The next group's actions still work once the first group is cleared
        row(0).performKeyInput { pressKey(Key.Delete) }
        // With the first group deleted, the former group 1 (size 2) is at row 0, and − shrinks it
        // to 1.
        row(0).performKeyInput { pressKey(Key.Minus) }
        assertEquals(listOf(1), handle.fit().drones.all.map { it.size })
    }
}
