/*
 * Exercises module slots in the fit editor and their actions. The cases are fitting a module from
 * an empty high-slot row, with state toggles, undo, redo and charge loading; the text
 * cannotFitReason gives for a wrong slot or for too little CPU or power; the next state each state
 * toggle leads to; and undoing and redoing a module mutation. The top-level helpers give each test
 * a fresh context holding an empty Rifter, and an undo queue bound to its fit.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseButton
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
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.MEDIUM
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.Module.State.*
import ixlavik.storage.StoredFit
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

private const val RIFTER = 587

/**
 * Looks up a module type by its exact name; an unknown name throws.
 */
private fun module(name: String) = IxlavikContext.eveData.itemTypesByName.getValue(name) as ModuleType

/**
 * Reinitialises the shared context on a new empty folder before adding the fit, so tests never see
 * each other's fits.
 */
private fun newFitHandle(shipTypeId: Int = RIFTER) = IxlavikContext.run {
    init(createTempDirectory().toFile())
    fits.add(StoredFit("Test", shipTypeId))
}

/**
 * The queue runs its work on the Unconfined dispatcher, which starts it at once on the calling
 * thread.
 */
private fun Fit.queue() = FitEditorUndoRedoQueue(FitEditorUndoRedoContext(this, null, null) {}, CoroutineScope(Dispatchers.Unconfined))

@OptIn(ExperimentalTestApi::class)
class ModuleSlotsTest {
    @Test
    fun fitsModuleFromEmptyHighSlotRowTogglesItsStateAndLoadsCharge() = runComposeUiTest {
        val handle = newFitHandle()
        setContent { IxlavikTheme { FitEditor(handle) } }
        val row = onNodeWithTag(moduleRowTestTag(HIGH, 0))
        row.performMouseInput { doubleClick() }
        onNode(hasSetTextAction()).performTextInput("Light Missile")
        onNodeWithText("Light Missile Launcher II").performClick()
        // The fit is read once. module() looks the slot up again each time, so it sees whatever
        // module the slot holds after each step.
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(handle) }
        fun module() = fit.modules.inSlot(HIGH, 0)!!
        // A newly fitted launcher starts active, and the stored fit holds type 2404.
        assertEquals(module("Light Missile Launcher II") to ACTIVE, module().type to module().state)
        assertEquals(listOf(2404), handle.storedFit.modules.map { it.typeId })
        // The row keeps the focus as it fills and empties
        row.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertNull(fit.modules.inSlot(HIGH, 0))
        // Ctrl+Y refits the launcher, so the state toggles below have a module to act on.
        row.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Y) } }

        // A plain click on the state control applies the primary toggle, ACTIVE to ONLINE. A
        // middle click applies overload, ONLINE to OVERLOADED.
        onNodeWithTag("module-state").performClick()
        waitForIdle()
        assertEquals(ONLINE, module().state)
        onNodeWithTag("module-state").performMouseInput { click(button = MouseButton.Tertiary) }
        waitForIdle()
        assertEquals(OVERLOADED, module().state)
        // Undo takes back only the overload step.
        row.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertEquals(ONLINE, module().state)

        // The right-click menu lists charges, and loading one shows its range, 18–19 km.
        row.performMouseInput { rightClick() }
        onNodeWithText("Scourge Light Missile").performClick()
        onNodeWithText("18–19\u202fkm").assertExists()
    }

    @Test
    fun cannotFitReasonTellsWrongSlotAndMissingResources() {
        val fit = newFitHandle().let { runBlocking { IxlavikContext.fits.engineFitOf(it) } }  // 130 tf CPU, 41 MW power
        val sphereLauncher = module("Interdiction Sphere Launcher I")  // 50 tf
        val mwd = module("5MN Microwarpdrive II")  // 18 MW
        val queue = fit.queue()
        // Each ModuleSlotActions wraps one slot together with the shared queue. The three fittings
        // use up most of the CPU and power.
        ModuleSlotActions(SingleModuleSlot(fit, HIGH, 0), queue).fitModule(sphereLauncher)
        ModuleSlotActions(SingleModuleSlot(fit, MEDIUM, 0), queue).fitModule(mwd)
        ModuleSlotActions(SingleModuleSlot(fit, MEDIUM, 1), queue).fitModule(mwd)

        // An MWD in a high slot is refused, and the text names the slot it needs.
        assertEquals("Fits a medium slot", cannotFitReason(SingleModuleSlot(fit, HIGH, 1), mwd))
        // A second launcher in high slot 1 needs 50 tf, with only 30 tf left.
        assertEquals("Not enough CPU: needs 50 tf, 30 tf left", cannotFitReason(SingleModuleSlot(fit, HIGH, 1), sphereLauncher))
        assertEquals("Not enough power: needs 18 MW, 4 MW left", cannotFitReason(SingleModuleSlot(fit, MEDIUM, 2), mwd))
        // Replacing a module frees what it uses; an offline module uses nothing
        assertNull(cannotFitReason(SingleModuleSlot(fit, HIGH, 0), sphereLauncher))
        // The online toggle takes an active MWD offline, per the table below, which frees its
        // power so a third MWD fits.
        ModuleSlotActions(SingleModuleSlot(fit, MEDIUM, 1), queue).toggleState(ModuleStateToggle.ONLINE)
        assertNull(cannotFitReason(SingleModuleSlot(fit, MEDIUM, 2), mwd))
    }

    @Test
    fun stateTogglesGoToTheirNextState() {
        // For each toggle, the list gives the next state from OFFLINE, ONLINE, ACTIVE and
        // OVERLOADED, in that order. Primary switches between active and online. Overload goes to
        // overloaded, and from overloaded back to active. Online turns an offline module online
        // and any other offline.
        val expected = mapOf(
            ModuleStateToggle.PRIMARY to listOf(ACTIVE, ACTIVE, ONLINE, ONLINE),
            ModuleStateToggle.OVERLOAD to listOf(OVERLOADED, OVERLOADED, OVERLOADED, ACTIVE),
            ModuleStateToggle.ONLINE to listOf(ONLINE, OFFLINE, OFFLINE, OFFLINE),
        )
        for ((toggle, states) in expected)
            // toggle.next maps one state to the next. The toggle's name labels any failure.
            assertEquals(states, listOf(OFFLINE, ONLINE, ACTIVE, OVERLOADED).map(toggle.next), "$toggle")
    }

    @Test
    fun mutationUndoRestoresTheEarlierValues() {
        val fit = newFitHandle().let { runBlocking { IxlavikContext.fits.engineFitOf(it) } }
        val slot = SingleModuleSlot(fit, MEDIUM, 0)
        val disruptor = module("Warp Disruptor II")
        // mutate with no values gives a mutated disruptor, whose maxRange is 24,000 as the check
        // after undo shows.
        val mutated = IxlavikContext.eveData.mutaplasmidsFor(disruptor).first().mutate(disruptor)
        val queue = fit.queue()
        ModuleSlotActions(slot, queue).fitModule(mutated)
        val maxRange = IxlavikContext.eveData.attribute("maxRange")
        // Reads the mutated attributes and values of whatever module the slot now holds.
        fun values() = slot.repModule!!.type.mutation!!.mutatedAttributesAndValues().toTypedArray()
        val prev = values()
        // Copies prev with only maxRange set to 28,000.
        val new = prev.map { (attribute, value) -> attribute to if (attribute == maxRange) 28000.0 else value }.toTypedArray()
        // The action takes the new values, a state holder, the slot and the earlier values.
        // Performing it applies the new values.
        queue.performAndAppend(ModuleMutationUndoRedoAction(new, androidx.compose.runtime.mutableStateOf(null), slot, prev))
        assertEquals(28000.0, slot.repModule!!.type.attributeValue("maxRange"))
        // Undo restores every earlier value, taking maxRange back to 24,000. Redo then puts the
        // new values back.
        queue.undo()
        assertEquals(prev.toList(), values().toList())
        assertEquals(24000.0, slot.repModule!!.type.attributeValue("maxRange"))
        queue.redo()
        assertEquals(new.toList(), values().toList())
    }
}
