/*
 * Delegates wholly to the shared missile damage multiplier helper, so the result may be null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MissileDamageMultiplierSource {
    /**
     * The affected-property set is ignored.
     */
    @Composable
    operator fun invoke(fit: Fit, @Suppress("UNUSED_PARAMETER") affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        CommonEffectSources.missileDamageMultiplierIfMissileLaunchersFitted(fit)
}
