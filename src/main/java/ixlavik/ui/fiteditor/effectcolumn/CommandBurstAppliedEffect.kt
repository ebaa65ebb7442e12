package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.WarfareBuffs

/**
 * [DisplayedEffectSource] for Command Burst modules that affect the fit's own warfare buffs.
 *
 * If the module has an effect on the given warfare buff property, the effects the fit's warfare
 * buffs apply are grouped by their target property and displayed via [delegateEffectSource].
 */
private class CommandBurstAppliedEffect(
    private val warfareBuffProperty: (WarfareBuffs) -> AttributeProperty<Double>,
    private val delegateEffectSource: AppliedEffectSource,
) : DisplayedEffectSource<ModuleInfo>(
    "self ${delegateEffectSource.description}",
) {
    /**
     * True only when the module's applied effects hit the fit's own warfare buff property with at
     * least one effect that has a magnitude.
     */
    private fun hasEffectOnWarfareBuffs(
        module: Module,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
    ): Boolean {
        val warfareBuffProperty = warfareBuffProperty(module.fit.warfareBuffs)
        val effectsOnWarfareBuff = appliedEffects[warfareBuffProperty] ?: return false
        // Only effects with a magnitude count as an effect on the warfare buff
        return effectsOnWarfareBuff.any { it.magnitude != null }
    }

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        affectingItemInfo: ModuleInfo,
        isCellDisplay: Boolean,
    ): ValueOrMissing? {
        // Bursts that do not touch this warfare buff show nothing. This keeps the "self" row off
        // unrelated modules.
        if (!hasEffectOnWarfareBuffs(affectingItemInfo.module, affectingItemInfo.appliedEffects)) {
            return null
        }

        // Effects come from the fit's warfare buffs as a whole, not filtered to this module.
        val appliedEffects = fit.warfareBuffs.appliedEffects
        // Keyed by target property, the shape the delegate expects. groupBy keeps the original
        // order within each list.
        val appliedEffectsByTargetProperty = appliedEffects
            .groupBy { it.targetProperty }
        return delegateEffectSource.valueOrMissingText(
            fit = fit,
            appliedEffectsByTarget = appliedEffectsByTargetProperty,
            isCellDisplay = isCellDisplay,
        )
    }
}
