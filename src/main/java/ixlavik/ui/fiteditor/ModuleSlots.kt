/*
 * Builds the module section of the fit editor grid. ModuleSlotsSection walks the high, medium and
 * low slot kinds, adds a title row and one ModuleSlotRow per slot, and returns how many rows it
 * used. Each row makes a ModuleSlotActions whose edits go through the undo queue. From the current
 * module it builds the context menu actions and the charge actions. It then draws either an empty
 * caption or the module's cells, plus the spool-up selector and the mutation dialog while their
 * flags are set.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.EmptyIcon
import ixlavik.ui.widgets.MenuItemHeading
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.SlotRow

/**
 * Has no members; its instances serve as the value of LocalModuleSlotGroupsState, which the
 * mutation dialog passes into its undo-redo context.
 */
class ModuleSlotGroupsState

/**
 * Null unless an enclosing composition provides a value.
 */
val LocalModuleSlotGroupsState = staticCompositionLocalOf<ModuleSlotGroupsState?> { null }

/**
 * Sets the order of the sections in the grid.
 */
private val shownSlotTypes = listOf(ModuleSlotType.HIGH, ModuleSlotType.MEDIUM, ModuleSlotType.LOW)

/**
 * For example, MEDIUM and index 2 give "module-row-medium-2".
 */
fun moduleRowTestTag(slotType: ModuleSlotType, slotIndex: Int) = "module-row-${slotType.name.lowercase()}-$slotIndex"

/**
 * The module rows of [fit], from [firstRowIndex]: a title and a row per slot for each kind of slot
 * the ship has; returns the number of rows used.
 */
@Composable
fun GridScope.ModuleSlotsSection(firstRowIndex: Int, fit: Fit): Int {
    var rowIndex = firstRowIndex
    for (slotType in shownSlotTypes) {
        val slotCount = fit.modules.slotCount(slotType)
        // A kind the ship has no slots of gets no title row either.
        if (slotCount == 0)
            continue
        // For example, HIGH becomes "High Slots".
        val title = slotType.name.lowercase().replaceFirstChar { it.uppercase() } + " Slots"
        SectionTitleRow(rowIndex, rowIndex == 0, AnnotatedString(title))
        rowIndex++
        for (slotIndex in 0 until slotCount) {
            inRow(rowIndex++) {
                // Keyed so the same SingleModuleSlot object survives recomposition, which keeps
                // the remembers keyed on it in ModuleSlotRow from being rebuilt.
                ModuleSlotRow(remember(fit, slotType, slotIndex) { SingleModuleSlot(fit, slotType, slotIndex) })
            }
        }
    }
    // For example, from row 0 with 3 high, 2 medium and no low slots: 1 + 3 + 1 + 2 = 7 rows.
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.ModuleSlotRow(slot: SingleModuleSlot) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val actions = remember(slot, undoRedoQueue) { ModuleSlotActions(slot, undoRedoQueue) }
    val selector = remember(slot, actions) { ModuleSelectorProviderImpl(slot, actions) }
    val testTag = moduleRowTestTag(slot.slotType, slot.slotIndex)
    // Read on each composition, so the row follows modules being fitted or removed.
    val module = slot.repModule
    // One SlotRow for both an empty and a filled slot, so the row keeps the focus when it fills or empties
    val carousel = module?.let { rememberModuleCarousel(it.type) }
    var showSpoolupCyclesSelector by remember { mutableStateOf(false) }
    var mutating by remember { mutableStateOf(false) }
    val windowManager = LocalIxlavikWindowManager.current
    val moduleType = module?.type
    // listOfNotNull drops the spool-up entry for modules without it and the mutation entries that
    // don't apply. Rebuilt when the module, its state or its type changes.
    val contextActions = if (module == null || moduleType == null) emptyList() else remember(module, module.state, moduleType, actions, windowManager, undoRedoQueue) {
        listOfNotNull(
            SlotContextAction.showInfo(windowManager, module),
            SlotContextAction.separator,
            SlotContextAction.clear(actions::clear),
            SlotContextAction.togglePrimaryState { actions.toggleState(ModuleStateToggle.PRIMARY) },
            SlotContextAction(if (module.state == Module.State.OFFLINE) "Put Online" else "Put Offline", shortcut = null) {
                actions.toggleState(ModuleStateToggle.ONLINE)
            },
            SlotContextAction(if (module.state == Module.State.OVERLOADED) "Stop Overloading" else "Overload", shortcut = null) {
                actions.toggleState(ModuleStateToggle.OVERLOAD)
            },
            if (module.maxSpoolupCycles == null) null
            else SlotContextAction("Spool-up Cycles…", icon = { Icons.SpoolupCycles() }, shortcut = null) {
                showSpoolupCyclesSelector = true
            },
            SlotContextAction.addToCargo(undoRedoQueue, module.fit, moduleType),
            SlotContextAction.separator,
            SlotContextAction.mutateItem(moduleType) { mutating = true },
            SlotContextAction.editMutation(moduleType) { mutating = true },
            SlotContextAction.revertToBase(moduleType) { actions.fitModule(moduleType.baseType, preserveState = true) },
        )
    }
    val chargeActions = if (module == null) emptyList() else chargeContextActions(module, actions)
    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyShortcuts = if (carousel == null || moduleType == null) Modifier else Modifier.carouselShortcuts(carousel, moduleType) {
            actions.fitModule(it, preserveState = true, animate = true)
        },
        contextActions = contextActions,
        contextActionsAfterSeparator = if (chargeActions.isEmpty()) null else { closeMenu ->
            ChargeContextMenuItems(chargeActions, closeMenu)
        },
        editSlotContent = { onEditingCompleted ->
            selector.content(
                this,
                carousel,
                { actions.fitModule(it, preserveState = carousel != null && it in carousel.items); onEditingCompleted() },
                onEditingCompleted,
            )
        },
    ) {
        // The caption is given the row height so an empty row is as tall as a filled one.
        if (module == null || carousel == null) {
            cell(2) {
                Text(
                    "Empty ${slot.slotType.name.lowercase()} slot",
                    Modifier.height(IxlavikTheme.sizes.fitEditorSlotRowHeight).wrapContentHeight(),
                    style = IxlavikTheme.textStyles.caption,
                )
            }
            return@SlotRow
        }
        // null count, because a single slot shows no "Nx" prefix.
        ModuleSlotContentProviderImpl.content(
            this,
            module,
            null,
            carousel,
            { actions.toggleState(ModuleStateToggle.PRIMARY) },
            { actions.toggleState(ModuleStateToggle.OVERLOAD) },
            { actions.toggleState(ModuleStateToggle.ONLINE) },
            { showSpoolupCyclesSelector = true },
        )
        // The selector pops up from the name cell and hides itself after a choice or a dismissal.
        if (showSpoolupCyclesSelector) cell(2) {
            SpoolupCyclesSelector(
                module,
                onSelected = {
                    actions.setSpoolupCycles(it)
                    showSpoolupCyclesSelector = false
                },
                onDismiss = { showSpoolupCyclesSelector = false },
            )
        }
    }
    // Shown outside SlotRow while the flag is set; closing the dialog clears the flag.
    if (mutating)
        ModuleMutationDialog(slot) { mutating = false }
}

/** An action per charge [module] can load, and one unloading its charge. */
@Composable
private fun chargeContextActions(module: Module, actions: ModuleSlotActions): List<SlotContextAction> {
    val loaded = module.loadedCharge?.type
    // Keyed on the loaded charge as well, so the active-icon mark moves when another charge is
    // loaded.
    return remember(module.type, loaded, actions) {
        // One action per loadable charge, plus "Unload Charge" only while a charge is loaded.
        IxlavikContext.eveData.chargesForModule(module.type).map { charge ->
            SlotContextAction(charge.name, icon = if (charge == loaded) ({ Icons.SideEffectIsActive() }) else EmptyIcon, shortcut = null) {
                actions.loadCharge(charge)
            }
        } + listOfNotNull(loaded?.let { SlotContextAction("Unload Charge", shortcut = null) { actions.loadCharge(null) } })
    }
}

@Composable
private fun ColumnScope.ChargeContextMenuItems(chargeActions: List<SlotContextAction>, closeMenu: () -> Unit) {
    MenuSeparator()
    MenuItemHeading("Charges", false)
    // false, because charge actions have no shortcuts and need no space reserved for them.
    chargeActions.forEach { MenuItem(it, false, closeMenu) }
}
