package ixlavik.ui.graphs

import androidx.compose.ui.graphics.Color
import eve.data.ModuleSlotType.HIGH
import ixlavik.IxlavikContext
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredModule
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DamageComputationTest {
    @BeforeTest
    fun init() = IxlavikContext.init(createTempDirectory().toFile())

    private fun damageAt(fit: GraphFit, distance: Double, targetSpeed: Double = 0.0, targetAngle: Double = 90.0): Double {
        val drones = fit.fit.activeDroneGroups()
        return DamageGraphDamageComputation(
            AttackerDamageModulesAttrs(fit.fit), fit, DamageTarget(150.0), ShipRelativeVelocityVectorState(),
            ShipRelativeVelocityVectorState(targetSpeed, targetAngle), true, drones.associateWith { it.dps ?: 0.0 }
        ).damageAndChargesAtDistance(drones, distance).first
    }

    private fun graphFit(shipTypeId: Int, vararg modules: StoredModule, drones: List<StoredDroneGroup> = emptyList()) =
        storeFit("Fit", shipTypeId, *modules, drones = drones).let { GraphFit(it, it.engineFit(), Color.Red) }

    @Test
    fun turretDamageFallsOffBeyondOptimal() {
        val fit = graphFit(587, StoredModule(HIGH, 0, 2873, Module.State.ACTIVE, chargeId = 185))
        val dps = fit.fit.modules.all.single().dps!!
        // A sure hit averages 0.49 + 1/2, plus the wrecking shots' extra 2.51 per hundred.
        assertEquals(dps * 1.01505, damageAt(fit, 1_000.0), 1e-6)
        // Half the shots hit at optimal (1200) plus falloff (4000).
        assertEquals(dps * (0.49 * 0.5 + 0.125 + 0.0251 - 0.00005), damageAt(fit, 5_200.0), 1e-6)
        assertEquals(0.0, damageAt(fit, 60_000.0), 1e-6)
        // A target orbiting at 1000 m/s can't be tracked up close.
        assertEquals(0.0, damageAt(fit, 100.0, targetSpeed = 1000.0), 1e-6)
        // But one orbiting at 300 m/s is hit well at optimal.
        assertTrue(damageAt(fit, 1_200.0, targetSpeed = 300.0) > 0.9 * dps)
    }

    @Test
    fun missilesHitWithinTheirFlightRange() {
        // Light missiles fly 3750 m/s for 5 s.
        val fit = graphFit(603, StoredModule(HIGH, 0, 2404, Module.State.ACTIVE, chargeId = 210))
        val dps = fit.fit.modules.all.single().dps!!
        assertEquals(dps, damageAt(fit, 18_000.0), 1e-6)
        assertEquals(0.0, damageAt(fit, 19_000.0))
        // Chasing a target flying away at 750 m/s, they reach 15 km.
        assertEquals(0.0, damageAt(fit, 16_000.0, targetSpeed = 750.0, targetAngle = 0.0))
    }

    @Test
    fun dronesDamageWithinControlRangeOnly() {
        val fit = graphFit(626, drones = listOf(StoredDroneGroup(2185, 5, active = true)))
        val dps = fit.fit.drones.all.single().dps!!
        assertEquals(dps * 1.01505, damageAt(fit, 15_000.0), 1e-6)
        assertEquals(0.0, damageAt(fit, fit.fit.drones.controlRange.value + 1))
    }
}
