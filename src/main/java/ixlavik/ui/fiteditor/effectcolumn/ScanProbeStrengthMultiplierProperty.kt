package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// ScanProbeStrengthMultiplier (backing: scanProbeStrengthBonus)
internal val SCAN_PROBE_STRENGTH_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.scanProbeStrengthBonus }
