/*
 * Hands back the module's reload time property directly, so a module without one gives the caller
 * null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ReloadTime {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? {
        return module.reloadTime
    }
}
