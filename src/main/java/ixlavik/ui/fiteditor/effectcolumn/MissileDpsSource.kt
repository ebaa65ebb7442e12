/*
 * Always returns the character's missile damage multiplier property, never null, ignoring the
 * affected-property set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MissileDpsSource {
    @Composable
    operator fun invoke(fit: Fit, @Suppress("UNUSED_PARAMETER") affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*> =
        fit.character.missileDamageMultiplier
}
