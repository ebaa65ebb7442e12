package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Function for structure repair per activation raw value column.
 * Returns null if module has no repair effect.
 */
@Composable
internal fun structureHpRepairedPerActivationSource(
    fit: Fit,
    module: Module,
): Double? = module.structureHpRepaired?.value
