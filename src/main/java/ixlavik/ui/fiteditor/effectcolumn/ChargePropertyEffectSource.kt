/*
 * Shows a value taken from the charge loaded into the affecting module as effect-column text. The
 * path runs from module to loaded charge, then through the composable value getter, then to the
 * formatter, and returns null at the first missing step. The companion factories build the same
 * source from an attribute-property getter by reading the property's value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.Fit

internal class ChargePropertyEffectSource<T>(
    private val value: @Composable (Charge) -> T?,
    description: String,
    private val formatValue: (value: T, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<ModuleInfo>(description) {
    /**
     * Adapts a one-argument formatter by ignoring the cell-display flag.
     */
    constructor(
        value: @Composable (Charge) -> T?,
        description: String,
        formatValue: (value: T) -> String,
    ) : this(value, description, { value, _ -> formatValue(value) })

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: ModuleInfo,
        isCellDisplay: Boolean,
    ): ValueOrMissing? {
        // With no charge loaded, null is returned before the value getter runs.
        val charge = affectingItemInfo.module.loadedCharge ?: return null
        val value = value(charge) ?: return null
        val valueText = formatValue(value, isCellDisplay)
        return valueOr(valueText, null)
    }

    companion object {
        /**
         * If the property getter returns null, the value is null, so valueOrMissingText returns
         * null.
         */
        fun <T> fromProperty(
            property: @Composable (Charge) -> AttributeProperty<T>?,
            description: String,
            formatValue: (value: T, isCellDisplay: Boolean) -> String,
        ): ChargePropertyEffectSource<T> = ChargePropertyEffectSource(
            value = { charge -> property(charge)?.value },
            description = description,
            formatValue = formatValue,
        )

        /**
         * This is the same adaptation for formatters that ignore the cell-display flag. Overload
         * resolution sends them to the secondary constructor.
         */
        fun <T> fromProperty(
            property: @Composable (Charge) -> AttributeProperty<T>?,
            description: String,
            formatValue: (value: T) -> String,
        ): ChargePropertyEffectSource<T> = ChargePropertyEffectSource(
            value = { charge -> property(charge)?.value },
            description = description,
            formatValue = formatValue,
        )
    }
}
