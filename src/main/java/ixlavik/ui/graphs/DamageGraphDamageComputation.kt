/*
 * Gives the total damage an attacker deals to a target at a given distance. It adds module damage
 * and drone damage, and takes the charges from the module part only. Attacker, target, both
 * velocities, module attributes, per-drone damage and the wrecking-shot flag are fixed at
 * construction, so each call varies only the drone list and the distance.
 */
package ixlavik.ui.graphs

import eve.data.ChargeType
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup

class DamageGraphDamageComputation(
    private val damageModulesAttrs: AttackerDamageModulesAttrs,
    private val attacker: GraphFit,
    private val target: DamageTarget,
    private val attackersVelocity: ShipRelativeVelocityVectorState,
    private val targetsVelocity: ShipRelativeVelocityVectorState,
    private val includeWreckingShots: Boolean,
    private val damageByDrone: Map<DroneGroup, Double>,
) : DamageComputation {

    override fun damageAndChargesAtDistance(
        drones: List<DroneGroup>,
        distance: Double
    ): Pair<Double, List<ChargeType>> {
        // Runs both damage helpers with IxlavikContext.eveData as their receiver, so the calls
        // inside resolve against the game data.
        return with(IxlavikContext.eveData) {
            val (moduleDamage, charges) = moduleDamageAndCharges(
                damageModulesAttrs,
                attacker,
                target,
                attackersVelocity,
                targetsVelocity,
                distance,
                includeWreckingShots
            )

            val droneDamage = droneDamage(
                drones,
                damageByDrone,
                target,
                targetsVelocity,
                distance,
                includeWreckingShots,
            )

            // Drones add damage but no charges, so the returned charge list is the module list
            // unchanged.
            Pair(
                moduleDamage + droneDamage,
                charges
            )
        }
    }
}
