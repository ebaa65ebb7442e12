/*
 * Turns one attribute of the affecting booster into effect-column text. valueOrMissingText asks
 * the composable getter for the booster's attribute, passes its value and the cell-display flag to
 * the formatter, and wraps the resulting text with valueOr, using null as the second argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit

/**
 * [DisplayedEffectSource] that displays the value of a property of the affecting booster, formatted
 * by the given function.
 */
private class BoosterPropertyEffectSource<T : Any>(
    val property: @Composable (Booster) -> AttributeProperty<T>?,
    description: String,
    private val formatValue: (value: T, isCellDisplay: Boolean) -> String,
) : DisplayedEffectSource<BoosterInfo>(description) {
    /**
     * Accepts a formatter that ignores the cell-display flag and adapts it to the two-argument
     * form.
     */
    constructor(
        property: @Composable (Booster) -> AttributeProperty<T>?,
        description: String,
        formatValue: (value: T) -> String,
    ) : this(property, description, { value, _ -> formatValue(value) })

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: BoosterInfo,
        isCellDisplay: Boolean,
    ): ValueOrMissing? {
        // A booster without this property returns null here, so the formatter is never called.
        val property = property(affectingItemInfo.booster) ?: return null
        val valueText = formatValue(property.value, isCellDisplay)
        return valueOr(valueText, null)
    }
}
