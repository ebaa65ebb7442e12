// Stand-in for the fitting engine: property values are the items' own attribute values, with no effects applied.
package ixlavik.fitting

import eve.data.DroneType
import eve.data.SensorType
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

/** The time constant (seconds) of a ship's acceleration toward its top speed. */
private fun accelerationTimeConstant(mass: Double, inertiaModifier: Double) = mass * inertiaModifier / 1_000_000

/** The speed of a ship [time] seconds after starting from rest. */
fun velocity(maxVelocity: Double, mass: Double, inertiaModifier: Double, time: Double): Double =
    maxVelocity * (1 - exp(-time / accelerationTimeConstant(mass, inertiaModifier)))

/** The distance a ship travels in [time] seconds, starting from rest. */
fun distanceTravelled(maxVelocity: Double, mass: Double, inertiaModifier: Double, time: Double): Double {
    val tau = accelerationTimeConstant(mass, inertiaModifier)
    return maxVelocity * (time - tau * (1 - exp(-time / tau)))
}

/** The seconds a ship takes from rest to [fraction] of its top speed. */
fun timeToFractionOfMaxVelocity(mass: Double, inertiaModifier: Double, fraction: Double): Double =
    -accelerationTimeConstant(mass, inertiaModifier) * ln(1 - fraction)

/**
 * The [effect] at [distance]: whole within the optimal range, and through the falloff reduced as
 * 0.5^((distance beyond optimal / falloff)^2); whole at any distance without an optimal range.
 */
fun ModuleOrDrone<*>.effectAtDistance(distance: Double, effect: () -> Double): Double {
    val optimal = optimalRange?.value ?: return effect()
    val beyond = max(0.0, distance - optimal)
    if (beyond == 0.0) return effect()
    val falloff = falloffRange?.value ?: 0.0
    return if (falloff <= 0.0) 0.0 else effect() * 0.5.pow((beyond / falloff).pow(2))
}

/** The chance that one jammer of strength [jamStrength] jams the target in a cycle. */
private fun jamChance(jamStrength: Double, sensorStrength: Double, ecmResistance: Double) =
    (jamStrength * (1 - ecmResistance) / sensorStrength).coerceIn(0.0, 1.0)

/** The chance that at least one of the jammers succeeds, each drone of a group jamming on its own. */
private fun anyJams(
    targetSensorType: SensorType, targetSensorStrength: Double, targetEcmResistance: Double,
    jammerModules: List<Module>, moduleSensorStrength: (Module, SensorType) -> Double,
    jammerDroneGroups: List<DroneGroup>, droneSensorStrength: (DroneGroup, SensorType) -> Double,
    share: (ModuleOrDrone<*>) -> Double,
): Double {
    fun missChance(jammer: ModuleOrDrone<*>, strength: Double) =
        1 - share(jammer) * jamChance(strength, targetSensorStrength, targetEcmResistance)
    val modulesMiss = jammerModules.fold(1.0) { p, m -> p * missChance(m, moduleSensorStrength(m, targetSensorType)) }
    val dronesMiss = jammerDroneGroups.fold(1.0) { p, d -> p * missChance(d, droneSensorStrength(d, targetSensorType)).pow(d.size) }
    return 1 - modulesMiss * dronesMiss
}

/**
 * The chance that the jammers jam the target in one cycle: each jams with the chance of its
 * strength (reduced by the target's ECM resistance fraction) to the target's sensor strength.
 */
fun jamChance(
    targetSensorType: SensorType, targetSensorStrength: Double, targetEcmResistance: Double,
    jammerModules: List<Module>, moduleSensorStrength: (Module, SensorType) -> Double,
    jammerDroneGroups: List<DroneGroup>, droneSensorStrength: (DroneGroup, SensorType) -> Double,
): Double = anyJams(
    targetSensorType, targetSensorStrength, targetEcmResistance,
    jammerModules, moduleSensorStrength, jammerDroneGroups, droneSensorStrength,
) { 1.0 }

/**
 * The fraction of time the target spends jammed: each jammer jams for the part of its cycle that a
 * jam lasts, with its chance to jam.
 */
fun timeFractionJammed(
    targetSensorType: SensorType, targetSensorStrength: Double, targetEcmResistance: Double,
    jammerModules: List<Module>, moduleSensorStrength: (Module, SensorType) -> Double,
    jammerDroneGroups: List<DroneGroup>, droneSensorStrength: (DroneGroup, SensorType) -> Double,
): Double = anyJams(
    targetSensorType, targetSensorStrength, targetEcmResistance,
    jammerModules, moduleSensorStrength, jammerDroneGroups, droneSensorStrength,
) { it.jamFractionOfCycle }

/** The most drones of this type in one group, bounded by bandwidth, drone bay capacity and active drones. */
fun DroneType.maxDroneGroupSize(fitBandwidth: Double, fitCapacity: Int, maxActiveDrones: Int): Int {
    fun bound(total: Double, perDrone: Double?) =
        if (perDrone == null || perDrone <= 0.0) Int.MAX_VALUE else floor(total / perDrone).toInt()
    return minOf(
        maxActiveDrones,
        bound(fitBandwidth, attributeValue("droneBandwidthUsed")),
        bound(fitCapacity.toDouble(), attributeValue("volume")),
    ).coerceAtLeast(0)
}
