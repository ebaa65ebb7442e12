/*
 * Finds the first fitted module whose loaded charge's missileFlightTime property is among the
 * affected properties, or returns null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ProbeScanTimeEffectSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Modules are checked in fit.modules.all order, and uncharged modules are skipped, so the
        // earliest match wins.
        return fit.modules.all.firstNotNullOfOrNull {
            it.loadedCharge?.missileFlightTime?.takeIf { property -> property in affectedProperties }
        }
    }
}
