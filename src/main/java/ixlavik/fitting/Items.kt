// Stand-in for the fitting engine: property values are the items' own attribute values, with no effects applied.
package ixlavik.fitting

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.MiningInfo
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SensorType
import kotlin.math.ceil
import kotlin.math.floor

/** A module or a drone group: what has a range and may jam. */
sealed class ModuleOrDrone<T : EveItemType>(fit: Fit, type: T) : FitItem<T>(fit, type) {
    /**
     * Modules read it as optional and drones as always present. effectAtDistance treats a null
     * optimal range as no range and gives the whole effect at any distance.
     */
    abstract val optimalRange: AttributeProperty<Double>?
    val falloffRange get() = opt("falloff") ?: opt("falloffEffectiveness")
    val trackingSpeed get() = opt("trackingSpeed")
    /**
     * Builds a new map on each read, with a null entry for each sensor type the item has no jam
     * strength against.
     */
    val ecmStrength: Map<SensorType, AttributeProperty<Double>?> get() = SensorType.entries.associateWith { opt(it.ecmStrengthAttributeName) }

    /** The fraction of a cycle that a successful jam lasts. */
    internal val jamFractionOfCycle: Double
        get() {
            // The cycle length in milliseconds, taken from duration or else speed; with neither, a
            // jam counts as lasting the whole cycle.
            val cycle = attr("duration") ?: attr("speed") ?: return 1.0
            // The jam's share of the cycle, capped at 1. A 20000 ms cycle with a 5000 ms jam gives
            // 0.25, and without ecmJamDuration the jam fills the cycle. timeFractionJammed scales
            // each jammer's chance by this.
            return minOf(1.0, (attr("ecmJamDuration") ?: cycle) / cycle)
        }
}

/**
 * The slot type and index are fixed at construction; fitModule makes a new Module each time it
 * fits one.
 */
class Module internal constructor(fit: Fit, type: ModuleType, val slotType: ModuleSlotType, val slotIndex: Int) :
    ModuleOrDrone<ModuleType>(fit, type) {
    /**
     * Declaration order matters: appliedEffects compares states with <, so only ACTIVE and
     * OVERLOADED apply effects.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /** A value over one clip of charges, with the number of [activations] and the [time] (millis) the clip lasts; null without a charge. */
    class ValuePerClip<T>(val value: T?, val activations: Int?, val time: Double?)

    /**
     * Set through ModificationScope.fitModule and setState; as snapshot state, readers of the fit
     * follow each change.
     */
    var state by mutableStateOf(State.ONLINE)
        internal set
    var loadedCharge: Charge? by mutableStateOf(null)
        internal set
    /**
     * Null means the most cycles; spoolupCycles then falls back to maxSpoolupCycles.
     */
    internal var chosenSpoolupCycles: Double? by mutableStateOf(null)

    override val optimalRange get() = opt("maxRange")
    /**
     * Uses duration when the module has it, and speed otherwise. Either one is in milliseconds,
     * which perSecond's factor of 1000 relies on.
     */
    val activationDuration get() = prop(if (attr("duration") != null) "duration" else "speed")
    val literalDuration get() = opt("duration")
    val reloadTime get() = opt("reloadTime")
    val reactivationDelay get() = opt("moduleReactivationDelay")

    /**
     * Turns a value per activation into a value per second: 100 per 5000 ms activation is 100 ×
     * 1000 / 5000 = 20. A zero duration gives an infinite or NaN result.
     */
    private fun perSecond(value: Double) = value * 1000 / activationDuration.value

    /** The damage of one activation, with its charge's damage, the damage multiplier and the spool-up bonus. */
    val volleyDamage: Double?
        get() {
            // A loaded charge's damage takes the place of the module's own; null when the chosen
            // one's damageSum is null.
            val damage = (loadedCharge ?: this).damageSum() ?: return null
            // Each spool-up cycle adds damageMultiplierBonusPerCycle to 1: 0.05 per cycle over 10
            // cycles gives 1.5, and no spool-up gives 1.
            val spoolupBonus = 1 + (attr("damageMultiplierBonusPerCycle") ?: 0.0) * (spoolupCycles?.value ?: 0.0)
            // Modules without damageMultiplier use the character's missile multiplier. Damage 100
            // with multiplier 2 and spool-up 1.5 gives a volley of 300.
            return damage * (attr("damageMultiplier") ?: fit.character.missileDamageMultiplier.value) * spoolupBonus
        }
    val dps: Double? get() = volleyDamage?.let(::perSecond)

    /**
     * Tries the damage spool-up attribute first and then the repair one, so repairers that spool
     * up are covered too.
     */
    private fun spoolupAttr(suffix: String) = attr("damageMultiplierBonus$suffix") ?: attr("repairMultiplierBonus$suffix")

    /** The most spool-up cycles, for modules that spool up. */
    val maxSpoolupCycles: Double? get() = spoolupAttr("Max")?.let { max -> spoolupAttr("PerCycle")?.let { max / it } }
    /**
     * Built once, on first access, which fixes whether the module spools up. The value itself
     * reads chosenSpoolupCycles again each time and falls back to the most cycles.
     */
    val spoolupCycles: AttributeProperty<Double>? by lazy {
        maxSpoolupCycles?.let { AttributeProperty { chosenSpoolupCycles ?: maxSpoolupCycles ?: 0.0 } }
    }
    /**
     * The milliseconds needed to reach the chosen cycles: 8 cycles of a 4000 ms activation take
     * 32000.
     */
    val spoolupTime: Double? get() = spoolupCycles?.let { it.value * activationDuration.value }

    private val activationsPerClip: Int?
        get() {
            val chargeVolume = loadedCharge?.attr("volume") ?: return null
            // The number of whole activations a clip holds, truncated: capacity 2 with charge
            // volume 0.5 gives 4. Null when there is no charge, the charge has no volume or the
            // module has no capacity.
            return attr("capacity")?.let { (it / chargeVolume).toInt() }
        }

    /**
     * With 4 activations, a value of 100, a 5000 ms duration and a 10000 ms reload, this gives 400
     * over 4 × 5000 + 10000 = 30000 ms. Every part is null when activationsPerClip is null.
     */
    fun perClip(value: Double): ValuePerClip<Double> = activationsPerClip.let { n ->
        ValuePerClip(n?.let { value * it }, n, n?.let { it * activationDuration.value + (reloadTime?.value ?: 0.0) })
    }

    val shieldHpBoosted get() = opt("shieldBonus")
    val shieldHpBoostedPerSecond get() = shieldHpBoosted?.let { perSecond(it.value) }
    /**
     * A module without shieldBonus still gets a result here, with value 0 times the activations,
     * while its per-second value is null.
     */
    val shieldHpBoostedPerClip get() = perClip(shieldHpBoosted?.value ?: 0.0)
    val unchargedArmorHpRepaired get() = opt("armorDamageAmount")
    val armorHpRepairedValue get() = unchargedArmorHpRepaired?.value
    val armorHpRepairedPerSecond get() = armorHpRepairedValue?.let(::perSecond)
    val armorHpRepairedPerClip get() = perClip(armorHpRepairedValue ?: 0.0)
    val structureHpRepaired get() = opt("structureDamageAmount")
    val structureHpRepairedPerSecond get() = structureHpRepaired?.let { perSecond(it.value) }
    val energyNeutralized get() = opt("energyNeutralizerAmount")
    val energyNeutralizedPerSecond get() = energyNeutralized?.let { perSecond(it.value) }
    val energyTransferred get() = opt("powerTransferAmount")
    val energyTransferredPerSecond get() = energyTransferred?.let { perSecond(it.value) }

    val sensorStrengthBonus: Map<SensorType, AttributeProperty<Double>?>
        get() = SensorType.entries.associateWith { opt(it.strengthAttributeName + "Percent") }
    val scanStrengthBonus get() = opt("scanStrengthBonus")
    val scanResolutionBonus get() = opt("scanResolutionBonus")
    val targetingRangeBonus get() = opt("maxTargetRangeBonus")
    val signatureRadiusBonus get() = opt("signatureRadiusBonus")
    val speedFactorBonus get() = opt("speedFactor")
    val trackingSpeedBonus get() = opt("trackingSpeedBonus")
    val optimalRangeBonus get() = opt("maxRangeBonus")
    val falloffBonus get() = opt("falloffBonus")
    val missileVelocityBonus get() = opt("missileVelocityBonus")
    val missileFlightTimeBonus get() = opt("explosionDelayBonus")
    val explosionVelocityBonus get() = opt("aoeVelocityBonus")
    val explosionRadiusBonus get() = opt("aoeCloudSizeBonus")
    val decloakTargetingDelay get() = opt("cloakingTargetingDelay")
    val warpDisruptionStrength get() = intProp("warpScrambleStrength")
    val virusStrength get() = prop("virusStrength")
    val virusCoherence get() = prop("virusCoherence")
    val virusElementSlots get() = intProp("virusElementSlots")
    val accessDifficultyBonus get() = prop("accessDifficultyBonus")
    val mjfgRadius get() = opt("mjfgRadius")
    val mjdShipJumpCap get() = optInt("mjdShipJumpCap")
    val maxGroupOnline get() = opt("maxGroupOnline")
    val maxGroupActive get() = opt("maxGroupActive")
    val miningAmount get() = opt("miningAmount")
    val miningInfo: MiningInfo?
        get() = attr("miningAmount")?.let {
            // Only modules with miningAmount get mining info; the two waste attributes may be
            // null.
            MiningInfo(it, activationDuration.value, attr("miningWasteProbability"), attr("miningWastedVolumeMultiplier"))
        }

    /** The effects the module applies to its fit's properties while active, by the property they change. */
    val appliedEffects: Map<AttributeProperty<*>, List<AppliedEffect>>
        get() = if (state < State.ACTIVE) emptyMap() else listOfNotNull(
            speedFactorBonus?.let { AppliedEffect(fit.propulsion.baseMaxVelocity, it.value) },
            opt("massAddition")?.let { AppliedEffect(fit.propulsion.mass, it.value) },
            signatureRadiusBonus?.let { AppliedEffect(fit.ship.signatureRadius, it.value) },
        ).groupBy { it.targetProperty }
}

/** The charge loaded in [module]. */
class Charge internal constructor(val module: Module, type: ChargeType) : FitItem<ChargeType>(module.fit, type) {
    val missileVelocity get() = opt("maxVelocity")
    val missileFlightTime get() = opt("explosionDelay")
    val missileExplosionRadius get() = opt("aoeCloudSize")
    val missileExplosionVelocity get() = opt("aoeVelocity")
    val missileRange: MissileRange?
        get() = missileVelocity?.let { v -> missileFlightTime?.let { MissileRange(v.value, it.value / 1000) } }
    val warpDisruptionRange get() = opt("warpScrambleRange")
    val stasisWebificationRange get() = opt("stasisWebificationRange")
    /**
     * Reads speedFactor, the same attribute that Module.speedFactorBonus uses.
     */
    val stasisWebificationStrength get() = prop("speedFactor")
    val volleyDamageByType: Map<DamageType, AttributeProperty<Double>?>
        get() = DamageType.entries.associateWith { opt(it.damageAttributeName) }
    val baseScanRange get() = prop("baseScanRange")
    val baseMaxScanDeviation get() = opt("baseMaxScanDeviation")
    val baseScanSensorStrength get() = opt("baseSensorStrength")
    val specializationAsteroidYieldMultiplier get() = opt("specializationAsteroidYieldMultiplier")
}

/**
 * How far a missile flies in [flightTime] seconds at [velocity]: its flight ends on a whole second,
 * the one before or after, with the probability of each.
 */
class MissileRange(velocity: Double, flightTime: Double) {
    /**
     * For velocity 4000 and flight time 2.25 s: longProbability 0.25, shortProbability 0.75,
     * shortRange 8000, longRange 12000 and averageRange 9000. A whole-number flight time gives
     * longProbability 0, and both ranges are then equal.
     */
    val longProbability = flightTime - floor(flightTime)
    val shortProbability = 1 - longProbability
    val shortRange = velocity * floor(flightTime)
    val longRange = velocity * ceil(flightTime)
    val averageRange = velocity * flightTime
}

class DroneGroup internal constructor(fit: Fit, type: DroneType, size: Int, active: Boolean) : ModuleOrDrone<DroneType>(fit, type) {
    /**
     * Snapshot state like Module.state, set through ModificationScope.setSize and setActive.
     */
    var size by mutableStateOf(size)
        internal set
    var active by mutableStateOf(active)
        internal set

    /**
     * Counted whether or not the group is active; Fit.drones.bandwidth sums it only over active
     * groups.
     */
    val totalBandwidth: Double get() = size * (attr("droneBandwidthUsed") ?: 0.0)
    /**
     * Read with prop rather than opt, unlike Module's optional maxRange.
     */
    override val optimalRange get() = prop("maxRange")
    /** The speed of a drone that flies to its target; null for sentries. */
    val mwdSpeed get() = opt("maxVelocity")?.takeIf { it.value > 0 }
    val damageMultiplier get() = opt("damageMultiplier")
    val shieldHp get() = opt("shieldCapacity")
    val miningAmount get() = opt("miningAmount")
    val activationDuration get() = opt("duration")
    /**
     * Covers the whole group: damage 50 with multiplier 2 and 5 drones gives 500. A missing
     * multiplier counts as 1.
     */
    val volleyDamage: Double? get() = damageSum()?.let { it * (attr("damageMultiplier") ?: 1.0) * size }
    /**
     * Divides by the speed attribute in milliseconds, so 500 per 4000 ms is 125; null without
     * speed.
     */
    val dps: Double? get() = volleyDamage?.let { volley -> attr("speed")?.let { volley * 1000 / it } }
}

class Booster internal constructor(fit: Fit, type: BoosterType, enabled: Boolean) : FitItem<BoosterType>(fit, type) {
    /**
     * Internal, so code outside this Kotlin module changes it through
     * ModificationScope.setEnabled; enabledState hands out the same state as a read-only State.
     */
    internal val mutableEnabledState = mutableStateOf(enabled)
    val enabledState: State<Boolean> get() = mutableEnabledState
    val enabled get() = mutableEnabledState.value
    /**
     * setSideEffectActive removes a side effect before adding it, so each side effect appears at
     * most once.
     */
    internal val activeSideEffects = mutableStateListOf<BoosterType.SideEffect>()

    fun isSideEffectActive(sideEffect: BoosterType.SideEffect) = sideEffect in activeSideEffects

    /** The percentage by which [sideEffect] changes its attribute when active. */
    fun sideEffectMagnitude(sideEffect: BoosterType.SideEffect): Double = sideEffect.magnitude
}

/**
 * Each property reads one attribute of the subsystem type by name, again on every access.
 */
class Subsystem internal constructor(fit: Fit, type: EveItemType) : FitItem<EveItemType>(fit, type) {
    val armorHpFlatBonus get() = prop("armorHPBonusAdd")
    val capacitorCapacityFlatBonus get() = prop("capacitorCapacity")
    val cargoCapacityAdd get() = prop("cargoCapacityAdd")
    val covertOpsAndReconOpsCloakModuleDelay get() = prop("covertOpsAndReconOpsCloakModuleDelay")
    val commandBurstRange get() = prop("roleBonusCommandBurstAoERange")
    val cpuOutputFlatBonus get() = prop("cpuOutput")
    val cpuOutputPercentageBonus get() = prop("cpuOutputBonus")
    val droneBandwidthBonus get() = prop("droneBandwidth")
    val droneCapacityBonus get() = intProp("droneCapacity")
    val agilityBonusAdd get() = prop("agilityBonusAdd")
    val shipBonusRole1 get() = prop("shipBonusRole1")
    val shipBonusRole2 get() = prop("shipBonusRole2")
    val maxLockedTargetsBonus get() = intProp("maxLockedTargetsBonus")
    val maxTargetRangeBonus get() = prop("maxTargetRangeBonus")
    val powerOutputFlatBonus get() = prop("powerOutput")
    val powerOutputPercentageBonus get() = prop("powerOutputBonus")
    val bonusMassAddition get() = prop("bonusMassAddition")
    val cloakingCpuNeedBonus get() = prop("cloakingCpuNeedBonus")
    val commandBurstFittingReduction get() = prop("commandBurstFittingReduction")
    val energyNeutFittingReduction get() = prop("energyNeutFittingReduction")
    val medEnergyTurretFittingReduction get() = prop("medEnergyTurretFittingReduction")
    val medHybridTurretFittingReduction get() = prop("medHybridTurretFittingReduction")
    val medMissileFittingReduction get() = prop("medMissileFittingReduction")
    val medProjectileTurretFittingReduction get() = prop("medProjectileTurretFittingReduction")
    val medRarFittingReduction get() = prop("medRarFittingReduction")
    val medRsbFittingReduction get() = prop("medRsbFittingReduction")
    val remoteArmorRepairerFalloffBonus get() = prop("remoteArmorRepairerFalloffBonus")
    val remoteArmorRepairerOptimalBonus get() = prop("remoteArmorRepairerOptimalBonus")
    val remoteShieldBoosterFalloffBonus get() = prop("remoteShieldBoosterFalloffBonus")
    val shieldFlatHpBonus get() = prop("shieldCapacity")
    val signatureRadius get() = prop("signatureRadius")
    val structureHpFlatBonus get() = prop("structureHPBonusAdd")

    /**
     * The index is appended to the name, so coreBonusProperty(1) reads subsystemBonusCore1.
     */
    fun coreBonusProperty(index: Int) = prop("subsystemBonusCore$index")
    fun defensiveBonusProperty(index: Int) = prop("subsystemBonusDefensive$index")
    fun offensiveBonusProperty(index: Int) = prop("subsystemBonusOffensive$index")
    fun propulsionBonusProperty(index: Int) = prop("subsystemBonusPropulsion$index")
}

/** A system-wide effect, such as a wormhole's, on a fit. */
class Environment internal constructor(fit: Fit, type: EveItemType) : FitItem<EveItemType>(fit, type) {
    /** A property for each damage type. */
    class ByDamageType internal constructor(private val property: (DamageType) -> AttributeProperty<Double>) {
        /**
         * Calls the lambda on every lookup, so each get builds the property for that damage type
         * again.
         */
        operator fun get(damageType: DamageType) = property(damageType)
    }

    /**
     * Multipliers pass 1.0 as prop's second argument, while the additive bonuses below call prop
     * with the name alone.
     */
    private fun multiplier(name: String) = prop(name, 1.0)

    val agilityMultiplier get() = multiplier("agilityMultiplier")
    val armorHitpointsBonus get() = prop("armorHPBonus")
    val armorHitpointsMultiplier get() = multiplier("armorHPMultiplier")
    /**
     * The attribute name is built from the damage type's display name, placed between the layer
     * and ResistanceBonus.
     */
    val armorResistanceBonus = ByDamageType { prop("armor${it.displayName}ResistanceBonus") }
    val shieldResistanceBonus = ByDamageType { prop("shield${it.displayName}ResistanceBonus") }
    val bombEffectivenessMultiplier get() = multiplier("smartbombDamageMultiplier")
    val capacitorCapacityMultiplier get() = multiplier("capacitorCapacityMultiplierSystem")
    val capRechargeBonus get() = prop("capRechargeBonus")
    val rechargeRateMultiplier get() = multiplier("rechargeRateMultiplier")
    val energyTransferAmountMultiplier get() = multiplier("energyTransferAmountBonus")
    val explosionVelocityMultiplier get() = multiplier("aoeVelocityMultiplier")
    val explosionRadiusMultiplier get() = multiplier("aoeCloudSizeMultiplier")
    val heatDamageMultiplier get() = multiplier("heatDamageMultiplier")
    val armorRepairerDurationBonus get() = prop("armorRepairDurationBonus")
    val armorRepairAmountMultiplier get() = multiplier("armorDamageAmountMultiplier")
    val armorRemoteRepairAmountMultiplier get() = multiplier("armorDamageAmountMultiplierRemote")
    val shieldBoosterDurationBonus get() = prop("shieldBoosterDurationBonus")
    val shieldBoostAmountMultiplier get() = multiplier("shieldBonusMultiplier")
    val shieldRemoteBoostAmountMultiplier get() = multiplier("shieldBonusMultiplierRemote")
    val shieldHitpointsBonus get() = prop("shieldCapacityBonus")
    val shieldHitpointsMultiplier get() = multiplier("shieldCapacityMultiplier")
    val maxTargetRangeMultiplier get() = multiplier("maxTargetRangeMultiplier")
    val maxVelocityBonus get() = prop("maxVelocityBonus")
    val maxVelocityMultiplier get() = multiplier("maxVelocityMultiplier")
    val missileVelocityMultiplier get() = multiplier("missileVelocityMultiplier")
    val miningDurationMultiplier get() = multiplier("miningDurationMultiplier")
    val overloadBonusMultiplier get() = multiplier("overloadBonusMultiplier")
    val scanProbeStrengthBonus get() = prop("scanProbeStrengthBonus")
    val scanResolutionBonus get() = prop("scanResolutionBonus")
    val signatureRadiusMultiplier get() = multiplier("signatureRadiusMultiplier")
    val energyWarfareStrengthMultiplier get() = multiplier("energyWarfareStrengthMultiplier")
}
