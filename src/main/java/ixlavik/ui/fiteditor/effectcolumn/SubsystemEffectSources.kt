/*
 * Maps each subsystem-sourced effect shown in the fit editor's effect column to the one Subsystem
 * attribute that holds its value. Every entry is a composable lambda that takes a Subsystem and
 * returns an AttributeProperty, so a caller can keep the selector and apply it to whichever
 * subsystem it is rendering. Fixed attributes are held in vals, while the four functions build a
 * selector for a numbered bonus property of one subsystem group.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Subsystem

/**
 * Selectors for the subsystem attribute that is the source of each effect.
 */
object SubsystemEffectSources {

    val ARMOR_HITPOINTS_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.armorHpFlatBonus }

    val CAPACITOR_CAPACITY_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.capacitorCapacityFlatBonus }

    val CARGO_CAPACITY_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.cargoCapacityAdd }

    val CLOAK_REACTIVATION_DELAY: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.covertOpsAndReconOpsCloakModuleDelay }

    val COMMAND_BURST_RANGE_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.commandBurstRange }

    val CPU_OUTPUT_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.cpuOutputFlatBonus }

    val CPU_OUTPUT_PCT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.cpuOutputPercentageBonus }

    val DRONE_BANDWIDTH_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.droneBandwidthBonus }

    /**
     * Unlike most selectors here this one yields AttributeProperty<Int>, so code taking a selector
     * must accept the generic value type rather than assume Double.
     */
    val DRONE_CAPACITY_BONUS: @Composable (Subsystem) -> AttributeProperty<Int> =
        { it.droneCapacityBonus }

    val INERTIA_MODIFIER_PENALTY: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.agilityBonusAdd }

    /**
     * The source is a numbered role bonus attribute, not a purpose-named one, so the effect this
     * name describes follows only from the mapping made here.
     */
    val INTERDICTION_NULLIFIER_DURATION_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.shipBonusRole2 }

    /**
     * Also an Int-valued property, matching DRONE_CAPACITY_BONUS.
     */
    val MAX_LOCKED_TARGET_BONUS: @Composable (Subsystem) -> AttributeProperty<Int> =
        { it.maxLockedTargetsBonus }

    val MAX_TARGETING_RANGE_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.maxTargetRangeBonus }

    val POWER_OUTPUT_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.powerOutputFlatBonus }

    val POWER_OUTPUT_PCT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.powerOutputPercentageBonus }

    val REDUCTION_IN_ARMOR_PLATE_MASS_PENALTY: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.bonusMassAddition }

    val REDUCTION_IN_CLOAK_CPU_NEED: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.cloakingCpuNeedBonus }

    val REDUCTION_IN_COMMAND_BURST_FITTING: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.commandBurstFittingReduction }

    val REDUCTION_IN_FITTING_NEUTS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.energyNeutFittingReduction }

    val REDUCTION_IN_INTERDICTION_NULLIFIER_MAX_TARGETING_RANGE_PENALTY: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.shipBonusRole1 }

    val REDUCTION_IN_INTERDICTION_NULLIFIER_REACTIVATION_DELAY: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.shipBonusRole1 }

    val REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.medEnergyTurretFittingReduction }

    val REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.medHybridTurretFittingReduction }

    val REDUCTION_IN_MEDIUM_LAUNCHER_FITTING: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.medMissileFittingReduction }

    val REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.medProjectileTurretFittingReduction }

    val REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.medRarFittingReduction }

    val REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.medRsbFittingReduction }

    val REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.remoteArmorRepairerFalloffBonus }

    val REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.remoteArmorRepairerOptimalBonus }

    val REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.remoteShieldBoosterFalloffBonus }

    val SHIELD_HITPOINTS_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.shieldFlatHpBonus }

    /**
     * Reads the plain signatureRadius attribute rather than a field named as a bonus or penalty,
     * so any sign or scaling belongs to the code that displays it.
     */
    val SIGNATURE_RADIUS_PENALTY: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.signatureRadius }

    val STRUCTURE_HITPOINTS_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.structureHpFlatBonus }

    // Each of these selects the subsystem's bonus property with the given index
    fun coreBonusPctProperty(index: Int): @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.coreBonusProperty(index) }

    /**
     * Each call builds a new lambda that captures index, so two calls with the same index give
     * objects that are not equal by identity; callers comparing or remembering selectors should
     * keep one instance.
     */
    fun defensiveBonusPctProperty(index: Int): @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.defensiveBonusProperty(index) }

    fun offensiveBonusPctProperty(index: Int): @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.offensiveBonusProperty(index) }

    /**
     * The index is passed to propulsionBonusProperty unchanged; any range checking for it happens
     * inside Subsystem, not here.
     */
    fun propulsionBonusPctProperty(index: Int): @Composable (Subsystem) -> AttributeProperty<Double> =
        { it.propulsionBonusProperty(index) }

}
