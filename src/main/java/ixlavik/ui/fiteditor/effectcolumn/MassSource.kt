/*
 * Supplies the fit's propulsion mass property as an effect's source attribute, unconditionally.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MassSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.propulsion.mass
}
