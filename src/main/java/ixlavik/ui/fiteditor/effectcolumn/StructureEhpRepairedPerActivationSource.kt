package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Function for structure repair per activation EHP column.
 * Returns null if module has no repair effect.
 */
@Composable
internal fun structureEhpRepairedPerActivationSource(
    fit: Fit,
    module: Module,
): Double? {
    val structure = fit.defenses.structure
    val structureHpRepaired = module.structureHpRepaired
    return if (structureHpRepaired != null) {
        // Converts the raw repaired structure HP into EHP using the fit's structure defenses.
        structure.toEhp(structureHpRepaired.value)
    } else {
        null
    }
}
