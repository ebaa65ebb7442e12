package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the base scan sensor strength property of the first loaded charge whose property is
 * among [affectedProperties], or `null` if there is none. Modules without a loaded charge, and
 * charges without the property, are skipped.
 */
internal object CommonEffectSourcesScanSensorStrengthEffect {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            // A module without a loaded charge, or a charge lacking the property, is skipped
            // rather than ending the search.
            val charge = module.loadedCharge ?: continue
            val property = charge.baseScanSensorStrength ?: continue
            if (affectedProperties.contains(property)) {
                // First match in module order wins; later charges are never examined.
                return property
            }
        }
        return null
    }
}
