package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

// ScanResolutionBonus (backing: scanResolutionBonus)
internal val SCAN_RESOLUTION_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.scanResolutionBonus }

internal object ScanResolutionBonusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? {
        // Null when the module provides no scan resolution bonus property.
        return module.scanResolutionBonus
    }
}
