package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// MiningLaserDurationMultiplier (backing: miningDurationMultiplier)
internal val MINING_LASER_DURATION_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.miningDurationMultiplier }
