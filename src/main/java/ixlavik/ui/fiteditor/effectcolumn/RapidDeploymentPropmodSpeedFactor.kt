package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object RapidDeploymentPropmodSpeedFactor {
    /**
     * Returns the speed factor bonus property of the first module whose speed factor bonus is among the
     * affected properties, or `null` if there is none.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Modules are scanned in fit order and only the first match is returned, so later affected
        // modules are ignored.
        return fit.modules.all
            .firstNotNullOfOrNull { module -> module.speedFactorBonus.takeIf { it in affectedProperties } }
    }
}
