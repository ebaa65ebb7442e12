package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** The text of an effect's value or, when [isMissing], of why it has none. */
class ValueOrMissing(val text: String, val isMissing: Boolean)

/** [valueText] as a value, else [missingText] as missing; null when both are null. */
fun valueOr(valueText: String?, missingText: String?): ValueOrMissing? =
    valueText?.let { ValueOrMissing(it, false) } ?: missingText?.let { ValueOrMissing(it, true) }

/** A module whose effects are shown, with the effects it applies, by the property they change. */
class ModuleInfo(val module: Module, val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>)

/** A booster whose effects are shown. */
class BoosterInfo(val booster: Booster)

/** One effect of an affecting item (described by [T]), shown as a value with its [description]. */
abstract class DisplayedEffectSource<T>(val description: String) {
    /** The value's text, shortened when [isCellDisplay]; null when the item has no such effect. */
    @Composable
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean): ValueOrMissing?
}

/** One effect shown from the effects applied on properties of a fit. */
abstract class AppliedEffectSource(val description: String) {
    @Composable
    abstract fun valueOrMissingText(
        fit: Fit,
        appliedEffectsByTarget: Map<AttributeProperty<*>, List<AppliedEffect>>,
        isCellDisplay: Boolean,
    ): ValueOrMissing?
}

/** Whether [property] is one of these; never when it is null. */
internal operator fun Set<AttributeProperty<*>>.contains(property: AttributeProperty<*>?): Boolean =
    property?.let { contains(it) } ?: false
