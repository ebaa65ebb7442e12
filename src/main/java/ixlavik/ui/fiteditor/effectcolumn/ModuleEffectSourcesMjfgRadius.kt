/*
 * Returns the module's mjfgRadius attribute property as is, Double-valued and nullable like the
 * module's own field.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesMjfgRadius {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? {
        return module.mjfgRadius
    }
}
