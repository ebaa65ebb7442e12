/*
 * Composable invoke operator returns the targeting range property from the fit's targeting
 * section, unchanged and unfiltered.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetingRange {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.targeting.targetingRange
    }
}
