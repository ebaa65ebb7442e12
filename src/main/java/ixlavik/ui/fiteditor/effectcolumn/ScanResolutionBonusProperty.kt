package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// ScanResolutionBonus (backing: scanResolutionBonus)
internal val SCAN_RESOLUTION_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.scanResolutionBonus }
