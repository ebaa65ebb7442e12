package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.GraphLine
import eve.data.ChargeType
import eve.data.asDistance
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.FitHandle
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.widgets.CheckboxedText
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** The damage per second dealt on a target at a distance, and the charges that deal it. */
interface DamageComputation {
    fun damageAndChargesAtDistance(drones: List<DroneGroup>, distance: Double): Pair<Double, List<ChargeType>>
}

/** What damage is dealt to. */
class DamageTarget(val signatureRadius: Double)

/**
 * A ship's velocity: [speed] in m/s, at [angle] degrees from the line from the attacker to the
 * target (0 points away from the attacker).
 */
class ShipRelativeVelocityVectorState(speed: Double = 0.0, angle: Double = 90.0) {
    var speed by mutableStateOf(speed)
    var angle by mutableStateOf(angle)
    val radial get() = speed * cos(Math.toRadians(angle))
    val transversal get() = speed * sin(Math.toRadians(angle))
}

/** The attacker's active modules that deal damage, with their damage per second. */
class AttackerDamageModulesAttrs(fit: Fit) {
    val dpsByModule: Map<Module, Double> = fit.activeModules().mapNotNull { m -> m.dps?.takeIf { it > 0 }?.let { m to it } }.toMap()
}

/** The velocity at which [module]'s missiles close in on a target moving away from them at [speedAway]. */
fun missileVelocityReduction(module: Module, speedAway: Double): Double =
    max(0.0, (module.loadedCharge?.missileVelocity?.value ?: 0.0) - speedAway)

/**
 * The flight time, in seconds, that [module]'s missiles have at full velocity to close in on a
 * target moving away from them at [speedAway].
 */
fun missileFlightTimeReduction(module: Module, speedAway: Double): Double {
    val velocity = module.loadedCharge?.missileVelocity?.value ?: return 0.0
    return (module.loadedCharge?.missileFlightTime?.value ?: 0.0) / 1000 * missileVelocityReduction(module, speedAway) / velocity
}

/** The chance of a turret hit (tracking in rad/s at a 40 m signature resolution); 0.5 to the power of the squared tracking and range terms. */
private fun turretChanceToHit(optimal: Double, falloff: Double, tracking: Double?, target: DamageTarget, transversal: Double, distance: Double): Double {
    val angularVelocity = if (transversal == 0.0) 0.0 else transversal / distance
    val trackingTerm = if (tracking == null || tracking == 0.0) 0.0 else angularVelocity * 40 / (tracking * target.signatureRadius)
    val beyondOptimal = max(0.0, distance - optimal)
    val rangeTerm = if (beyondOptimal == 0.0) 0.0 else beyondOptimal / falloff
    return 0.5.pow(trackingTerm * trackingTerm + rangeTerm * rangeTerm)
}

/**
 * The mean damage multiplier of turret shots hitting with [chance]: a hit rolled at r deals 0.49 + r,
 * and a wrecking shot (r below 0.01) deals 3 when [includeWreckingShots].
 */
private fun turretDamageFactor(chance: Double, includeWreckingShots: Boolean): Double {
    val wrecking = if (includeWreckingShots) min(chance, 0.01) else 0.0
    return 0.49 * chance + chance * chance / 2 + 2.51 * wrecking - wrecking * wrecking / 2
}

private const val MISSILE_DAMAGE_REDUCTION_FACTOR = 0.5

/**
 * The damage per second of the attacker's modules on [target] at [distance], and the charges of
 * the modules that reach it.
 */
fun moduleDamageAndCharges(
    attrs: AttackerDamageModulesAttrs,
    attacker: GraphFit,
    target: DamageTarget,
    attackersVelocity: ShipRelativeVelocityVectorState,
    targetsVelocity: ShipRelativeVelocityVectorState,
    distance: Double,
    includeWreckingShots: Boolean,
): Pair<Double, List<ChargeType>> {
    val transversal = targetsVelocity.transversal - attackersVelocity.transversal
    val speedAway = targetsVelocity.radial - attackersVelocity.radial
    val charges = mutableListOf<ChargeType>()
    val damage = attrs.dpsByModule.entries.sumOf { (module, dps) ->
        val charge = module.loadedCharge
        val factor = when {
            module.optimalRange != null -> turretDamageFactor(
                turretChanceToHit(module.optimalRange!!.value, module.falloffRange?.value ?: 0.0, module.trackingSpeed?.value, target, transversal, distance),
                includeWreckingShots
            )
            charge?.missileVelocity != null -> {
                if (distance > missileVelocityReduction(module, speedAway) * (charge.missileFlightTime?.value ?: 0.0) / 1000) 0.0
                else {
                    val ratio = target.signatureRadius / (charge.missileExplosionRadius?.value ?: target.signatureRadius)
                    val explosionVelocity = charge.missileExplosionVelocity?.value
                    val speedTerm = if (explosionVelocity == null || targetsVelocity.speed == 0.0) 1.0
                        else (ratio * explosionVelocity / targetsVelocity.speed).pow(MISSILE_DAMAGE_REDUCTION_FACTOR)
                    minOf(1.0, ratio, speedTerm)
                }
            }
            else -> 1.0
        }
        if (factor > 0 && charge != null && charge.type !in charges)
            charges += charge.type
        dps * factor
    }
    return damage to charges
}

/**
 * The damage per second of [drones] on [target] at [distance] from their fit: none beyond the fit's
 * drone control range, and none from drones slower than the target; sentry drones (which don't
 * move) hit as turrets from the fit.
 */
fun droneDamage(
    drones: List<DroneGroup>,
    damageByDrone: Map<DroneGroup, Double>,
    target: DamageTarget,
    targetsVelocity: ShipRelativeVelocityVectorState,
    distance: Double,
    includeWreckingShots: Boolean,
): Double = drones.sumOf { drone ->
    val droneSpeed = drone.mwdSpeed?.value ?: 0.0
    val chance = when {
        distance > drone.fit.drones.controlRange.value -> 0.0
        droneSpeed == 0.0 -> turretChanceToHit(drone.optimalRange.value, drone.falloffRange?.value ?: 0.0, drone.trackingSpeed?.value, target, targetsVelocity.transversal, distance)
        droneSpeed < targetsVelocity.speed -> 0.0
        else -> 1.0
    }
    (damageByDrone[drone] ?: 0.0) * turretDamageFactor(chance, includeWreckingShots)
}

/** The farthest distance at which [fit]'s active modules or drones can deal damage. */
private fun damageReach(fit: Fit): Double = max(
    AttackerDamageModulesAttrs(fit).dpsByModule.keys.maxOfOrNull {
        val charge = it.loadedCharge
        when {
            it.optimalRange != null -> it.optimalRange!!.value + 2 * (it.falloffRange?.value ?: 0.0)
            charge?.missileVelocity != null -> charge.missileVelocity!!.value * (charge.missileFlightTime?.value ?: 0.0) / 1000
            else -> 0.0
        }
    } ?: 0.0,
    if (fit.activeDroneGroups().none { (it.dps ?: 0.0) > 0 }) 0.0 else fit.drones.controlRange.value
)

@Composable
private fun NumberField(label: String, value: Double, onValueChange: (Double) -> Unit) {
    var text by remember { mutableStateOf(value.toDecimalWithPrecisionAtMost(1)) }
    IxlavikTheme.TextField(
        value = text,
        onValueChange = { text = it; it.toDoubleOrNull()?.let(onValueChange) },
        label = { Text(label) },
        isError = text.toDoubleOrNull() == null,
        singleLine = true,
    )
}

private val VelocityVectorSaver = listSaver<ShipRelativeVelocityVectorState, Double>({ listOf(it.speed, it.angle) }, { ShipRelativeVelocityVectorState(it[0], it[1]) })

/**
 * The damage per second of attacker fits on a target over distance, with the charges each uses.
 */
@Composable
fun DamageGraphPane(initialFitHandle: FitHandle?) {
    val attackers = rememberSaveableListOfGraphSources<GraphFit>(initialFitHandle)
    var signatureRadius by rememberSaveable { mutableStateOf(150.0) }
    val attackersVelocity = rememberSaveable(saver = VelocityVectorSaver) { ShipRelativeVelocityVectorState() }
    val targetsVelocity = rememberSaveable(saver = VelocityVectorSaver) { ShipRelativeVelocityVectorState() }
    val includeWreckingShots = rememberSaveable { mutableStateOf(true) }
    val target = DamageTarget(signatureRadius)
    val computations = attackers.associateWith { attacker ->
        DamageGraphDamageComputation(
            AttackerDamageModulesAttrs(attacker.fit), attacker, target, attackersVelocity, targetsVelocity,
            includeWreckingShots.value, attacker.fit.activeDroneGroups().associateWith { it.dps ?: 0.0 }
        )
    }
    fun damageAndCharges(attacker: GraphFit, distance: Double) =
        computations.getValue(attacker).damageAndChargesAtDistance(attacker.fit.activeDroneGroups(), distance)

    GraphPaneScaffold(
        graph = { modifier ->
            val maxDistance = 1.1 * (attackers.maxOfOrNull { damageReach(it.fit) }?.takeIf { it > 0 } ?: 50_000.0)
            val maxDamage = attackers.maxOfOrNull { a -> (0..50).maxOf { damageAndCharges(a, maxDistance * it / 50).first } }?.takeIf { it > 0 } ?: 100.0
            BasicGraph(
                modifier,
                0.0..maxDistance,
                0.0..1.1 * maxDamage,
                Double::asDistance,
                { "${it.toDecimalWithPrecisionAtMost(0)}\u202Fdps" },
                attackers.map { a -> GraphLine(a.name, { damageAndCharges(a, it).first }, 2f, a.lineStyle) }
            )
        },
        params = { modifier ->
            Row(modifier, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger)) {
                GraphSourceList(
                    "Attackers",
                    attackers,
                    attackers,
                    listOf(260.dp),
                    { attacker, firstColumnIndex ->
                        cell(firstColumnIndex) {
                            val charges = (0..50).flatMap { damageAndCharges(attacker, damageReach(attacker.fit) * it / 50).second }.distinct().sortedWith(ThenByNameComparator(StrongestDamageComparator()))
                            Text(charges.joinToString { it.name }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    nextGraphSourceColor(attackers),
                    Modifier.fillMaxHeight().weight(1f, fill = false),
                )
                Column(Modifier.width(220.dp)) {
                    NumberField("Target Signature Radius (m)", signatureRadius) { signatureRadius = it }
                    NumberField("Target Speed (m/s)", targetsVelocity.speed) { targetsVelocity.speed = it }
                    NumberField("Target Angle (°)", targetsVelocity.angle) { targetsVelocity.angle = it }
                }
                Column(Modifier.width(220.dp)) {
                    NumberField("Attacker Speed (m/s)", attackersVelocity.speed) { attackersVelocity.speed = it }
                    NumberField("Attacker Angle (°)", attackersVelocity.angle) { attackersVelocity.angle = it }
                    CheckboxedText("Include wrecking shots", includeWreckingShots)
                }
            }
        }
    )
}
