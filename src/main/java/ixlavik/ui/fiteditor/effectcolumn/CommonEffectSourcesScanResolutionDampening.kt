package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the scan resolution bonus property of the first fitted module whose property is among
 * [affectedProperties], or `null` if there is none.
 */
internal object CommonEffectSourcesScanResolutionDampening {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Modules are checked in the order fit.modules.all yields them, and the first match is
        // returned, so later matching modules are never reported.
        for (module in fit.modules.all) {
            val property = module.scanResolutionBonus
            if (property in affectedProperties) {
                return property
            }
        }
        return null
    }
}
