package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Function for structure repair rate EHP/s column.
 * Returns null if module has no repair effect.
 */
@Composable
internal fun structureEhpRepairRateSource(
    fit: Fit,
    module: Module,
): Double? =
    module.structureHpRepairedPerSecond?.let { structure ->
        fit.defenses.structure.toEhp(structure)
    }
