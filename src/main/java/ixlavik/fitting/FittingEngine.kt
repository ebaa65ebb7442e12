// Stand-in for the fitting engine: property values are the items' own attribute values, with no effects applied.
package ixlavik.fitting

import androidx.compose.runtime.snapshots.Snapshot
import eve.data.Attribute
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType

/**
 * Makes and changes fits; each [modify] is applied to the fits' state at once.
 */
class FittingEngine(val eveData: EveData) {
    fun <R> modify(block: ModificationScope.() -> R): R = Snapshot.withMutableSnapshot { ModificationScope().block() }

    class ModificationScope internal constructor() {
        /** A new fit of [shipType], with nothing fitted. */
        fun newFit(shipType: ShipType) = Fit(shipType)

        /** Fits a booster of [type], replacing the one in its slot. */
        fun fitBooster(fit: Fit, type: BoosterType, enabled: Boolean = true): Booster {
            removeBooster(fit, type.slotIndex)
            return Booster(fit, type, enabled).also { fit.fittedBoosters += it }
        }

        fun removeBooster(fit: Fit, slotIndex: Int) {
            fit.fittedBoosters.removeAll { it.type.slotIndex == slotIndex }
        }

        fun setEnabled(booster: Booster, enabled: Boolean) {
            booster.mutableEnabledState.value = enabled
        }

        fun setSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect, active: Boolean) {
            booster.activeSideEffects.remove(sideEffect)
            if (active) booster.activeSideEffects += sideEffect
        }

        /** Fits a module of [type] into the slot, replacing the module there. */
        fun fitModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int, type: ModuleType, state: Module.State = Module.State.ONLINE) =
            Module(fit, type, slotType, slotIndex).also {
                it.state = state
                fit.moduleBySlot[slotType to slotIndex] = it
            }

        fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) {
            fit.moduleBySlot.remove(slotType to slotIndex)
        }

        fun setState(module: Module, state: Module.State) {
            module.state = state
        }

        /** Loads a charge of [chargeType] into [module], or unloads it when null. */
        fun setCharge(module: Module, chargeType: ChargeType?) {
            module.loadedCharge = chargeType?.let { Charge(module, it) }
        }

        /** Sets the spool-up cycles of [module]; null for the most. */
        fun setSpoolupCycles(module: Module, cycles: Double?) {
            module.chosenSpoolupCycles = cycles
        }

        /** Adds a drone group at [index], by default after the others. */
        fun addDroneGroup(fit: Fit, type: DroneType, size: Int, active: Boolean = true, index: Int = fit.drones.all.size) =
            DroneGroup(fit, type, size, active).also { fit.droneGroups.add(index, it) }

        fun removeDroneGroup(fit: Fit, index: Int) {
            fit.droneGroups.removeAt(index)
        }

        fun setSize(droneGroup: DroneGroup, size: Int) {
            droneGroup.size = size
        }

        fun setActive(droneGroup: DroneGroup, active: Boolean) {
            droneGroup.active = active
        }

        fun addCargo(fit: Fit, type: EveItemType, amount: Int = 1) = changeCargo(fit, type, amount)

        fun removeCargo(fit: Fit, type: EveItemType, amount: Int = 1) = changeCargo(fit, type, -amount)

        private fun changeCargo(fit: Fit, type: EveItemType, change: Int) {
            val index = fit.cargoItems.indexOfFirst { it.type == type }
            val amount = (if (index < 0) 0 else fit.cargoItems[index].amount) + change
            when {
                index < 0 -> if (amount > 0) fit.cargoItems += CargoItem(type, amount)
                amount > 0 -> fit.cargoItems[index] = CargoItem(type, amount)
                else -> fit.cargoItems.removeAt(index)
            }
        }

        /** Sets the values of mutated attributes of the mutated [type]. */
        fun setMutatedAttributeValues(type: EveItemType, vararg values: Pair<Attribute<*>, Double>) {
            for ((attribute, value) in values) type.mutation?.setAttributeValue(attribute, value)
        }
    }
}
