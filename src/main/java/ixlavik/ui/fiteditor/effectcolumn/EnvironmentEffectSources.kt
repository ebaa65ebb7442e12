/*
 * Maps an Environment to one of its Double-valued AttributeProperty objects, with one named lambda
 * per effect, so effect-column code can pick a property by constant instead of reaching into
 * Environment itself. Every lambda is typed @Composable, so it can be invoked only from a
 * composable function. Each one only reads a property of the given Environment and holds no state
 * of its own.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/**
 * Accessors of the environment's attribute properties.
 */
internal object EnvironmentEffectSources {

    /**
     * All accessors share this function type, so a caller passes the Environment and receives the
     * property object rather than a bare number.
     */
    val AGILITY_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.agilityMultiplier }

    val ARMOR_HP_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.armorHitpointsBonus }

    val ARMOR_HP_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.armorHitpointsMultiplier }

    /**
     * Reads only the EM entry of the per-damage-type armorResistanceBonus, so entries for the
     * other damage types never come through this accessor.
     */
    val ARMOR_RESISTANCES_PENALTY_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.armorResistanceBonus[DamageType.EM] }

    val BOMB_EFFECTIVENESS_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.bombEffectivenessMultiplier }

    val CAPACITOR_CAPACITY_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.capacitorCapacityMultiplier }

    val CAPACITOR_RECHARGE_TIME_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.capRechargeBonus }

    /**
     * Returns rechargeRateMultiplier, while the recharge-time bonus above returns
     * capRechargeBonus, so these two constants reach different properties.
     */
    val CAPACITOR_RECHARGE_TIME_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.rechargeRateMultiplier }

    val CAP_TRANSFERRED_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.energyTransferAmountMultiplier }

    val EXPLOSION_VELOCITY_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.explosionVelocityMultiplier }

    val HEAT_DAMAGE_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.heatDamageMultiplier }

    /**
     * The duration bonuses for repairers and boosters are properties separate from the amount
     * multipliers beside them.
     */
    val LOCAL_ARMOR_REPAIRER_DURATION_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.armorRepairerDurationBonus }

    val LOCAL_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.armorRepairAmountMultiplier }

    val LOCAL_SHIELD_BOOSTER_DURATION_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.shieldBoosterDurationBonus }

    val LOCAL_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.shieldBoostAmountMultiplier }

    val MAX_TARGETING_RANGE_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
        { it.maxTargetRangeMultiplier }

}
