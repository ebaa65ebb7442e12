package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the literal duration property of the first fitted module whose property is among
 * [affectedProperties], or `null` if there is none.
 */
internal object CommonEffectSourcesScanTimeEffect {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // First match in module order wins; an empty module list or no matching property yields
        // null.
        for (module in fit.modules.all) {
            val property = module.literalDuration
            if (property in affectedProperties) {
                return property
            }
        }
        return null
    }
}
