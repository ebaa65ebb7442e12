/*
 * Holds lookup lambdas that pull a display value for a module's effect, mostly from the module
 * itself and sometimes from the fit's defenses. Every lambda is @Composable, so it can only be
 * invoked from composition. Effective-HP entries run the module's raw HP amount through toEhp on
 * the matching fit defense layer, which the with block brings into scope. Entries typed nullable
 * yield null when the module lacks that amount.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSources {

    val ACCESS_DIFFICULTY_BONUS_PROPERTY: @Composable (Fit, Module) -> AttributeProperty<Double> =
        { _, module -> module.accessDifficultyBonus }

    /**
     * Returns the same per-clip object as the other two ancillary armor repairer per-clip entries;
     * the fit is ignored.
     */
    val ANCILLARY_ARMOR_REPAIRER_ACTIVATIONS_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double> =
        { _, module -> module.armorHpRepairedPerClip }

    val ANCILLARY_ARMOR_REPAIRER_TIME_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double> =
        { _, module -> module.armorHpRepairedPerClip }

    /**
     * Null when the module has no boost amount; otherwise the boosted HP goes through the shield
     * layer's toEhp and is then wrapped per clip by the module.
     */
    val ANCILLARY_BOOSTED_SHIELD_EHP_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double>? =
        { fit, module ->
            with(fit.defenses.shield) { module.shieldHpBoosted?.let { module.perClip(toEhp(it.value)) } }
        }

    val ANCILLARY_BOOSTED_SHIELD_HP_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double> =
        { _, module -> module.shieldHpBoostedPerClip }

    /**
     * Unlike the shield case, armorHpRepairedValue is passed straight to toEhp, with no .value
     * unwrapping.
     */
    val ANCILLARY_REPAIRED_ARMOR_EHP_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double>? =
        { fit, module ->
            with(fit.defenses.armor) { module.armorHpRepairedValue?.let { module.perClip(toEhp(it)) } }
        }

    val ANCILLARY_REPAIRED_ARMOR_HP_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double> =
        { _, module -> module.armorHpRepairedPerClip }

    /**
     * Activations and time both return shieldHpBoostedPerClip.
     */
    val ANCILLARY_SHIELD_BOOSTER_ACTIVATIONS_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double> =
        { _, module -> module.shieldHpBoostedPerClip }

    val ANCILLARY_SHIELD_BOOSTER_TIME_PER_CLIP: @Composable (Fit, Module) -> Module.ValuePerClip<Double> =
        { _, module -> module.shieldHpBoostedPerClip }

    val ARMOR_EHP_REPAIRED_PER_ACTIVATION: @Composable (Fit, Module) -> Double? =
        { fit, module ->
            with(fit.defenses.armor) { module.armorHpRepairedValue?.let { toEhp(it) } }
        }

    /**
     * Converts repair per second, not per cycle, with the armor layer's toEhp.
     */
    val ARMOR_EHP_REPAIR_RATE: @Composable (Fit, Module) -> Double? =
        { fit, module ->
            with(fit.defenses.armor) { module.armorHpRepairedPerSecond?.let { toEhp(it) } }
        }

    val ARMOR_HP_REPAIRED_PER_ACTIVATION: @Composable (Fit, Module) -> Double? =
        { _, module ->
            module.armorHpRepairedValue
        }

    val ARMOR_HP_REPAIR_RATE: @Composable (Fit, Module) -> Double? =
        { _, module ->
            module.armorHpRepairedPerSecond
        }

    /**
     * Takes only a charge, unlike the module entries above.
     */
    val BASE_SCAN_RANGE: @Composable (Charge) -> AttributeProperty<Double> =
        { charge -> charge.baseScanRange }

}
