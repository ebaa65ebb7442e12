package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the ship's total CPU output property when any drone mining amount or drone activation duration is
 * among the affected properties, or `null` otherwise.
 */
internal object ShipCpuOutputForDroneMiningAugmentor {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // The first drone mining amount that is affected, if any
        val affectedMiningAmount = fit.drones.all
            .firstNotNullOfOrNull { droneGroup -> droneGroup.miningAmount?.takeIf { it in affectedProperties } }

        // The first drone activation duration that is affected, if any
        val affectedDuration = fit.drones.all
            .firstNotNullOfOrNull { droneGroup -> droneGroup.activationDuration?.takeIf { it in affectedProperties } }

        // Either kind of affected drone property is enough, and the matched values only serve as
        // presence checks. With no drones, both are null and nothing is returned.
        return if (affectedMiningAmount != null || affectedDuration != null) {
            fit.fitting.cpu.totalProperty
        } else {
            null
        }
    }
}
