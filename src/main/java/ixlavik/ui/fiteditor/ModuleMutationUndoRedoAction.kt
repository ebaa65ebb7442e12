/*
 * Undoable action that pairs an optional module-setting action with writing mutated attribute
 * values for the module in one slot. Perform runs the setting action first and then saves the new
 * values; revert restores the old values first and then undoes the setting action, so each step is
 * undone in reverse order.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import eve.data.Attribute
import ixlavik.IxlavikContext
import ixlavik.fitting.FittingEngine
import ixlavik.utils.UndoRedoAction

/**
 * The setting action is read from mutable state on each call, so perform and revert use whatever
 * it holds then; either value array may be null.
 */
class ModuleMutationUndoRedoAction(
    private val newAttributeValues: Array<Pair<Attribute<*>, Double>>?,
    private val moduleSettingAction: MutableState<FitEditingAction?>,
    private val slotGroup: SingleModuleSlot,
    private val prevAttributeValues: Array<Pair<Attribute<*>, Double>>?
) : UndoRedoAction<FitEditorUndoRedoContext> {
    override suspend fun perform(context: FitEditorUndoRedoContext) {
        // Runs first, so the values below go to the module now in the slot.
        moduleSettingAction.value?.perform(context)
        newAttributeValues?.let { newAttributeValues ->
            IxlavikContext.fits.modifyAndSave {
                performModification(slotGroup, newAttributeValues)
            }
        }
    }

    override suspend fun revert(context: FitEditorUndoRedoContext) {
        // Old values are restored only when new ones were written, since otherwise nothing
        // changed. They go to the module still in the slot, before the module setting is undone.
        if (newAttributeValues != null && prevAttributeValues != null) {
            IxlavikContext.fits.modifyAndSave {
                revertModification(slotGroup, prevAttributeValues)
            }
        }
        moduleSettingAction.value?.revert(context)
    }

    private fun FittingEngine.ModificationScope.performModification(
        slotGroup: SingleModuleSlot,
        values: Array<Pair<Attribute<*>, Double>>
    ) {
        // Throws if the slot has no representative module; values are keyed to that module's type.
        val sourceModuleType = slotGroup.repModule!!.type
        setMutatedAttributeValues(sourceModuleType, *values)
    }

    private fun FittingEngine.ModificationScope.revertModification(
        slotGroup: SingleModuleSlot,
        values: Array<Pair<Attribute<*>, Double>>
    ) {
        val sourceModuleType = slotGroup.repModule!!.type
        setMutatedAttributeValues(sourceModuleType, *values)
    }
}
