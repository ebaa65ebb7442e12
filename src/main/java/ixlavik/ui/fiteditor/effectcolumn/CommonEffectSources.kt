/*
 * Maps a fit to the attribute property that an effect acts on. Single-argument lambdas read one
 * fixed property straight from the fit. Two-argument lambdas also take the set of affected
 * properties and scan modules or drone groups in order, returning the first candidate found in
 * that set, or null. The missile function returns the character's multiplier only when a launcher
 * is fitted.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isArmorRepairerInclAncillary
import eve.data.typeid.isMissileLauncher
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CommonEffectSources {

    /**
     * Plain selectors like this one ignore which properties are affected and never return null.
     */
    val ARMOR_HP: @Composable (Fit) -> AttributeProperty<*> = { fit ->
        fit.defenses.armor.hp
    }

    // The repair amount of the first armor repairer whose property is among the affected ones
    val ARMOR_REPAIR_AMOUNT: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
        { fit, affectedProperties ->
            fit.modules.all.firstNotNullOfOrNull { module ->
                val property =
                    if (IxlavikContext.eveData.isArmorRepairerInclAncillary(module.type))
                        // Modules that are not armor repairers, including ancillary ones, give
                        // null here, so firstNotNullOfOrNull moves on to the next module.
                        module.unchargedArmorHpRepaired
                    else
                        null
                // A repairer whose property is not in the set also yields null. With repairers A
                // (not affected) and B (affected), B's property is returned.
                property.takeIf { it in affectedProperties }
            }
        }

    val CAPACITOR_CAPACITY: @Composable (Fit) -> AttributeProperty<*> = { fit ->
        fit.capacitor.capacity
    }

    val CAPACITOR_RECHARGE_TIME: @Composable (Fit) -> AttributeProperty<*> = { fit ->
        fit.capacitor.rechargeTime
    }

    /**
     * Returns the summed total, not a single module's contribution.
     */
    val CARGO_CAPACITY: @Composable (Fit) -> AttributeProperty<*> = { fit ->
        fit.cargohold.capacity.totalProperty
    }

    val CPU_OUTPUT: @Composable (Fit) -> AttributeProperty<*> = { fit ->
        fit.fitting.cpu.totalProperty
    }

    // The virus strength of the first module whose property is among the affected ones
    val DATA_ANALYSER_VIRUS_STRENGTH: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
        { fit, affectedProperties ->
            fit.modules.all.firstNotNullOfOrNull { module ->
                module.virusStrength.takeIf { it in affectedProperties }
            }
        }

    val DRONE_BANDWIDTH: @Composable (Fit) -> AttributeProperty<*> = { fit ->
        fit.drones.bandwidth.totalProperty
    }

    // Only relevant when the fit has any drones
    val DRONE_CONTROL_RANGE: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
        { fit, _ ->
            if (fit.drones.all.isNotEmpty()) fit.drones.controlRange else null
        }

    /**
     * Drone groups with no multiplier are skipped by the safe call. An empty drone list returns
     * null.
     */
    val DRONE_DAMAGE_MULTIPLIER: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
        { fit, affectedProperties ->
            fit.drones.all.firstNotNullOfOrNull { droneGroup ->
                droneGroup.damageMultiplier?.takeIf { it in affectedProperties }
            }
        }

    val DRONE_DURABILITY: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
        { fit, affectedProperties ->
            fit.drones.all.firstNotNullOfOrNull { droneGroup ->
                droneGroup.shieldHp?.takeIf { it in affectedProperties }
            }
        }

    /**
     * The same first-match scan as the other drone selectors, over falloff range.
     */
    val DRONE_FALLOFF_RANGE: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
        { fit, affectedProperties ->
            fit.drones.all.firstNotNullOfOrNull { droneGroup ->
                droneGroup.falloffRange?.takeIf { it in affectedProperties }
            }
        }

    // The character's missile damage multiplier, only when a missile launcher is fitted
    fun missileDamageMultiplierIfMissileLaunchersFitted(fit: Fit): AttributeProperty<*>? =
        fit.character.missileDamageMultiplier.takeIf {
            // With no modules fitted, any is false and the result is null.
            fit.modules.all.any { it.type.isMissileLauncher }
        }
}
