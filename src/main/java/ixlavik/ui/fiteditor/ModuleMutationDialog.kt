/*
 * Lets the user tune a module's mutated attributes with sliders and records the net change as one
 * undoable step when the dialog closes. On first composition it remembers the attribute values as
 * they were. If the module isn't mutated yet, a launched effect swaps in a copy mutated by the
 * first mutaplasmid found and keeps that replacement in moduleSettingAction. Each slider move is
 * written straight to the fit. Closing compares the current values with the remembered ones and
 * appends a ModuleMutationUndoRedoAction only if they differ or a replacement was made.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eve.data.Attribute
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.InnerDialog
import kotlinx.coroutines.runBlocking

/**
 * Edits the mutated attribute values of the module in [slot], each with a slider within its
 * mutation's range; a module not yet mutated is first replaced by its mutated type. The changes are
 * applied live and, on closing, recorded as one [ModuleMutationUndoRedoAction].
 */
@Composable
fun ModuleMutationDialog(slot: SingleModuleSlot, onClose: () -> Unit) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val slotSelectionModel = LocalSlotSelectionModel.current
    val moduleSlotGroupsState = LocalModuleSlotGroupsState.current
    // Used to perform the mutating replacement directly, outside the undo queue, so that
    // replacement only becomes undoable through the action appended on close.
    val context = remember { FitEditorUndoRedoContext(slot.fit, slotSelectionModel, moduleSlotGroupsState) { } }
    // Taken once, before any replacement or slider move, so it is null for a module that starts
    // unmutated.
    val prevAttributeValues = remember { slot.repModule?.type?.mutation?.mutatedAttributesAndValues()?.toTypedArray() }
    // Stays null for a module that is already mutated; close records a non-null value even if no
    // slider was moved.
    val moduleSettingAction = remember { mutableStateOf<FitEditingAction?>(null) }
    LaunchedEffect(slot) {
        // Returns with nothing done if the slot is empty or the module is already mutated.
        val module = slot.repModule?.takeIf { it.type.mutation == null } ?: return@LaunchedEffect
        // If no mutaplasmid applies, the module stays unmutated, and the dialog body shows nothing
        // but its button.
        val mutaplasmid = IxlavikContext.eveData.mutaplasmidsFor(module.type).firstOrNull() ?: return@LaunchedEffect
        // The copy keeps the state, charge and spool-up cycles, and only the type is swapped for
        // one mutated from the base type.
        val prev = module.slotInfo()
        moduleSettingAction.value = ModuleReplacement(slot, prev, prev.copy(type = mutaplasmid.mutate(module.type.baseType)))
            .also { it.perform(context) }
    }
    val mutation = slot.repModule?.type?.mutation
    // Used for both confirm and dismiss, so every way of closing records the edit the same way.
    val close = {
        val values = slot.repModule?.type?.mutation?.mutatedAttributesAndValues()?.toTypedArray()
        if ((moduleSettingAction.value != null) || (values != null && !values.contentEquals(prevAttributeValues)))
            undoRedoQueue.performAndAppend(ModuleMutationUndoRedoAction(values, moduleSettingAction, slot, prevAttributeValues))
        onClose()
    }
    InnerDialog(
        confirmButtonText = "Close",
        dismissButtonText = null,
        onConfirm = close,
        onDismiss = close,
    ) {
        if (mutation == null) return@InnerDialog
        Column(Modifier.width(360.dp)) {
            Text(slot.repModule?.type?.name.orEmpty(), style = IxlavikTheme.textStyles.mediumHeading)
            for ((attribute, value) in mutation.mutatedAttributesAndValues()) {
                MutatedAttributeSlider(attribute, value, mutation.attributeValueRange(attribute)) {
                    // runBlocking makes the write complete before the slider callback returns.
                    runBlocking { IxlavikContext.fits.modify { setMutatedAttributeValues(slot.repModule!!.type, attribute to it) } }
                }
            }
        }
    }
}

@Composable
private fun MutatedAttributeSlider(
    attribute: Attribute<*>,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    onValueChange: (Double) -> Unit,
) {
    Text("${attribute.displayName ?: attribute.name}: ${value.toDecimalWithPrecisionAtMost(2)} ${attribute.unit.orEmpty()}")
    // The slider works in Float, so both the value and the range bounds are converted.
    Slider(
        value = value.toFloat(),
        onValueChange = { onValueChange(it.toDouble()) },
        valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
    )
}
