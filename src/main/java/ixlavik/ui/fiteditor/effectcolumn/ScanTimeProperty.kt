/*
 * Reports the module's literal duration property as its scan time, and passes a null through
 * unchanged.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ScanTimeProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? = module.literalDuration
}
