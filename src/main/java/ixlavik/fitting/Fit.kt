// Stand-in for the fitting engine: property values are the items' own attribute values, with no effects applied.
package ixlavik.fitting

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import eve.data.DamageType
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.ShipType

/**
 * A ship with its modules, drones, boosters and cargo, kept in Compose state so that what reads it
 * follows each modification made through [FittingEngine.ModificationScope].
 */
class Fit internal constructor(shipType: ShipType) {
    val ship = Ship(this, shipType)
    /**
     * Keyed by slot type and slot index, and fitModule writes over the entry at its key, so each
     * slot holds at most one module. As snapshot state, changes made inside FittingEngine.modify
     * reach every reader of the fit.
     */
    internal val moduleBySlot = mutableStateMapOf<Pair<ModuleSlotType, Int>, Module>()
    internal val droneGroups = mutableStateListOf<DroneGroup>()
    internal val fittedBoosters = mutableStateListOf<Booster>()
    internal val cargoItems = mutableStateListOf<CargoItem>()

    val modules = Modules()
    val drones = Drones()
    val boosters = Boosters()
    val cargohold = Cargohold()
    val defenses = Defenses()
    val capacitor = Capacitor()
    val fitting = Fitting()
    val electronicWarfare = ElectronicWarfare()
    val targeting = Targeting()
    val propulsion = Propulsion()
    val character = Character()
    val warfareBuffs = WarfareBuffs()

    inner class Modules {
        /** The fitted modules, by slot type and then slot index. */
        val all: List<Module> get() = moduleBySlot.values.sortedWith(compareBy({ it.slotType }, { it.slotIndex }))

        fun inSlot(slotType: ModuleSlotType, slotIndex: Int): Module? = moduleBySlot[slotType to slotIndex]

        fun slotCount(slotType: ModuleSlotType): Int =
            ship.attr(listOf("hiSlots", "medSlots", "lowSlots", "rigSlots")[slotType.ordinal])?.toInt() ?: 0
    }

    inner class Drones {
        val all: List<DroneGroup> get() = droneGroups
        /**
         * Only active groups count toward bandwidth, but capacity counts every group by volume.
         * Two groups of 5 drones at volume 10 use 100, and the sum is truncated to Int; a missing
         * volume counts as 0.
         */
        val bandwidth = Resource({ droneGroups.filter { it.active }.sumOf { it.totalBandwidth } }, ship.prop("droneBandwidth"))
        val capacity = Resource({ droneGroups.sumOf { it.size * (it.attr("volume") ?: 0.0) }.toInt() }, ship.intProp("droneCapacity"))
        val activeCount = Resource({ droneGroups.filter { it.active }.sumOf { it.size } }, ship.intProp("maxActiveDrones", 5))
        val controlRange = ship.prop("droneControlRange", 20_000.0)
        /**
         * False when the drone bay's total is zero or less.
         */
        val canFitDrones: Boolean get() = capacity.total > 0
    }

    inner class Boosters {
        /** The fitted boosters, by slot. */
        val fitted: List<Booster> get() = fittedBoosters.sortedBy { it.type.slotIndex }

        fun inSlot(slotIndex: Int): Booster? = fittedBoosters.find { it.type.slotIndex == slotIndex }
    }

    inner class Cargohold {
        val contents: List<CargoItem> get() = cargoItems
        /**
         * The used volume is each item's amount times its type's volume, or 0 for types without a
         * volume. It stays a Double, unlike the drone bay's.
         */
        val capacity = Resource({ cargoItems.sumOf { it.amount * (it.type.attributeValue("volume") ?: 0.0) } }, ship.prop("capacity"))
    }

    /** A defense layer; its EHP is against damage of all types in equal parts. */
    open inner class DefenseLayer internal constructor(private val prefix: String, hpAttribute: String) {
        val hp = ship.prop(hpAttribute)

        fun toEhp(hp: Double): Double =
            hp * DamageType.entries.size / DamageType.entries.sumOf { ship.attr(it.resonanceAttributeName(prefix)) ?: 1.0 }
    }

    inner class ShieldLayer internal constructor() : DefenseLayer("shield", "shieldCapacity") {
        val rechargeTime = ship.prop("shieldRechargeRate")
    }

    inner class Defenses {
        val shield = ShieldLayer()
        val armor = DefenseLayer("armor", "armorHP")
        val structure = DefenseLayer("", "hp")
    }

    inner class Capacitor {
        val capacity = ship.prop("capacitorCapacity")
        val rechargeTime = ship.prop("rechargeRate")
    }

    inner class Fitting {
        val cpu = Resource({ onlineModulesUse("cpu") }, ship.prop("cpuOutput"))
        val power = Resource({ onlineModulesUse("power") }, ship.prop("powerOutput"))

        private fun onlineModulesUse(attribute: String) =
            moduleBySlot.values.filter { it.state != Module.State.OFFLINE }.sumOf { it.attr(attribute) ?: 0.0 }
    }

    /** The fit's resistances to electronic warfare: multipliers of the effect, 1 for none; [ecmResistance] is the fraction by which jam chances are reduced. */
    inner class ElectronicWarfare {
        val sensorDampenerResistance = ship.prop("sensorDampenerResistance", 1.0)
        val targetPainterResistance = ship.prop("targetPainterResistance", 1.0)
        val weaponDisruptionResistance = ship.prop("weaponDisruptionResistance", 1.0)
        val energyNeutralizationResistance = ship.prop("energyWarfareResistance", 1.0)
        val ecmResistance = ship.prop("ecmResistance")
    }

    inner class Targeting {
        val sensors = Sensors()
        val targetingRange = ship.prop("maxTargetRange")
        val scanResolution = ship.prop("scanResolution")

        inner class Sensors {
            val type get() = ship.type.sensorType
            // The lambda reads the ship's sensor type again on each evaluation and takes the
            // strength attribute that type names, or 0 if the ship lacks it.
            val strength = AttributeProperty { ship.attr(ship.type.sensorType.strengthAttributeName) ?: 0.0 }
        }
    }

    inner class Propulsion {
        val baseMaxVelocity = ship.prop("maxVelocity")
        /**
         * Reads only the base property; the velocity changes in Module.appliedEffects are not
         * applied.
         */
        val maxVelocity: Double get() = baseMaxVelocity.value
        val mass = ship.prop("mass")
        val inertiaModifier = ship.prop("agility")
        val speedLimit = ship.prop("speedLimit", -1.0)
    }

    inner class Character {
        /**
         * A fixed 1.0, which Module.volleyDamage falls back to for modules without a
         * damageMultiplier attribute.
         */
        val missileDamageMultiplier = AttributeProperty { 1.0 }
    }
}

/** The effects of command bursts on a fit; none in this stand-in. */
class WarfareBuffs internal constructor() {
    /**
     * Always empty, whatever is fitted.
     */
    val appliedEffects: List<AppliedEffect> get() = emptyList()
}

class Ship internal constructor(fit: Fit, type: ShipType) : FitItem<ShipType>(fit, type) {
    /**
     * Each getter calls prop again on every access, unlike the vals held by Fit's sections.
     */
    val signatureRadius get() = prop("signatureRadius")
    val warpCapacitorNeed get() = prop("warpCapacitorNeed")
    val warpSpeed get() = prop("warpSpeedMultiplier")
    val maxLockedTargets get() = intProp("maxLockedTargets")
    val jumpDriveConsumptionAmount get() = prop("jumpDriveConsumptionAmount")
    val remoteRepairEffectiveness get() = prop("remoteRepairImpedance", 1.0)
    val remoteAssistanceEffectiveness get() = prop("remoteAssistanceImpedance", 1.0)
}

/**
 * Immutable. changeCargo puts in a new CargoItem with the new amount, and drops the entry once the
 * amount falls to 0 or below.
 */
class CargoItem(val type: EveItemType, val amount: Int)
