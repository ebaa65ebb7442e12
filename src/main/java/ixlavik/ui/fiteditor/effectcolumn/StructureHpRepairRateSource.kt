package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Function for structure repair rate raw HP/s column.
 * Returns null if module has no repair effect.
 */
@Composable
internal fun structureHpRepairRateSource(
    fit: Fit,
    module: Module,
): Double? = module.structureHpRepairedPerSecond
