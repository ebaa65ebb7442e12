/*
 * Checks the fitting engine's formulas and live fit objects against hand-computed values: ship
 * acceleration, ECM effect over distance, jam chance, and the largest drone group a ship supports.
 * It also checks that edits made through engine.modify show up on the same fit and group objects.
 * Fits are built inside engine.modify blocks and read afterwards.
 */
package ixlavik.fitting

import eve.data.DroneType
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.SensorType
import kotlin.math.exp
import kotlin.math.ln
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FittingTest {
    private val eveData = EveData.load()
    private val engine = FittingEngine(eveData)
    /**
     * The unchecked cast lets each call site name the item type it expects. An unknown name throws
     * from getValue.
     */
    private fun <T> type(name: String) = @Suppress("UNCHECKED_CAST") (eveData.itemTypesByName.getValue(name) as T)

    @Test
    fun motionFormulas() {
        // mass 1e6 kg with inertia modifier 2 gives a time constant of 2 s
        assertEquals(100 * (1 - exp(-1.0)), velocity(100.0, 1e6, 2.0, 2.0), 1e-9)
        // Distance after t is vmax·(t − τ(1 − e^(−t/τ))). With τ = 2 s and t = 2 s that is
        // 100·2·e^(−1). At t = 0 it is 0.
        assertEquals(200 * exp(-1.0), distanceTravelled(100.0, 1e6, 2.0, 2.0), 1e-9)
        // Reaching 0.75 of top speed takes −τ·ln(1 − 0.75) = 2·ln 4 seconds.
        assertEquals(2 * ln(4.0), timeToFractionOfMaxVelocity(1e6, 2.0, 0.75), 1e-9)
        assertEquals(0.0, distanceTravelled(100.0, 1e6, 2.0, 0.0), 1e-9)
    }

    @Test
    fun ecmFormulas() {
        val fit = engine.modify {
            newFit(type("Vexor")).also { fit ->
                (0..1).forEach { fitModule(fit, ModuleSlotType.MEDIUM, it, type("Multispectral ECM II")) }
                fitModule(fit, ModuleSlotType.MEDIUM, 2, type("Warp Disruptor II"))
                addDroneGroup(fit, type("Hornet EC-300"), 2)
            }
        }
        // The destructuring relies on modules.all listing the modules in the order they were
        // fitted here, slots 0 to 2.
        val (ecm1, ecm2, disruptor) = fit.modules.all
        // ECM II: strength 2, optimal 24 km, falloff 15 km
        assertEquals(2.0, ecm1.effectAtDistance(24_000.0) { 2.0 })
        // At one falloff past optimal the strength halves, 2 → 1. At two falloffs it is 2·0.5⁴ =
        // 0.125, so the distance past optimal is squared in the exponent.
        assertEquals(1.0, ecm1.effectAtDistance(39_000.0) { 2.0 }, 1e-9)
        assertEquals(0.125, ecm1.effectAtDistance(54_000.0) { 2.0 }, 1e-9)
        // At 24,001 m the disruptor already gives nothing; it has no falloff tail like the ECM's.
        assertEquals(0.0, disruptor.effectAtDistance(24_001.0) { 1.0 })

        // A module or drone with no ECM strength for the sensor type counts as 0.
        val strength = { m: ModuleOrDrone<*>, s: SensorType -> m.ecmStrength[s]?.value ?: 0.0 }
        // Picks jamChance or timeFractionJammed by reference, since both take the same arguments.
        // The target has radar strength 8.
        fun chance(modules: List<Module>, drones: List<DroneGroup>, resistance: Double = 0.0, timeFraction: Boolean = false) =
            (if (timeFraction) ::timeFractionJammed else ::jamChance)(SensorType.RADAR, 8.0, resistance, modules, strength, drones, strength)
        // One ECM of strength 2 against 8 jams with chance 2/8. A second ECM multiplies the miss
        // chances, giving 1 − 0.75².
        assertEquals(0.25, chance(listOf(ecm1), emptyList()), 1e-9)
        assertEquals(1 - 0.75 * 0.75, chance(listOf(ecm1, ecm2), emptyList()), 1e-9)
        // Resistance 0.5 halves the effective strength, giving 1/8.
        assertEquals(0.125, chance(listOf(ecm1), emptyList(), resistance = 0.5), 1e-9)
        // each of the 2 drones of strength 1 jams on its own
        assertEquals(1 - 0.75 * (7.0 / 8) * (7.0 / 8), chance(listOf(ecm1), fit.drones.all), 1e-9)
        // Strength 2 against a sensor strength of 1 is capped at certainty, 1.0.
        assertEquals(1.0, jamChance(SensorType.RADAR, 1.0, 0.0, listOf(ecm1), strength, emptyList(), strength))
        // a 5 s jam in a 20 s cycle
        assertEquals(0.25 * 0.25, chance(listOf(ecm1), emptyList(), timeFraction = true), 1e-9)
    }

    @Test
    fun droneGroupBound() {
        // Vexor: 75 Mbit/s bandwidth, 125 m³ drone bay, 5 active drones
        assertEquals(5, type<DroneType>("Hammerhead II").maxDroneGroupSize(75.0, 125, 5))
        // Garde II, at 25 Mbit/s each, is held to 75 / 25 = 3 by bandwidth.
        assertEquals(3, type<DroneType>("Garde II").maxDroneGroupSize(75.0, 125, 5))
        // A 12 m³ bay holds only 2 Hobgoblins, although bandwidth would allow 5.
        assertEquals(2, type<DroneType>("Hobgoblin II").maxDroneGroupSize(75.0, 12, 5))
        // With no bandwidth there can be no group at all, so the result is 0.
        assertEquals(0, type<DroneType>("Hobgoblin II").maxDroneGroupSize(0.0, 125, 5))
    }

    @Test
    fun modificationIsSeenOnTheFit() {
        val fit = engine.modify { newFit(type("Vexor")).also { addDroneGroup(it, type("Hammerhead II"), 5) } }
        val group = fit.drones.all.single()
        // 5 Hammerheads use 50 Mbit/s, 10 each.
        assertEquals(50.0, fit.drones.bandwidth.used)
        assertEquals(33.6, group.dps!!, 1e-9)
        // group was taken before this edit, and the same object shows the later changes.
        engine.modify { setSize(group, 3) }
        assertEquals(3, fit.drones.all.single().size)
        // The formatter gets each value and whether to add units. Only the limit gets units,
        // giving "30/75 Mbit" after 3 × 10.
        assertEquals("30/75 Mbit" to true, fit.drones.bandwidth.resourceUseText { v, units -> "${v.toInt()}${if (units) " Mbit" else ""}" })
        // Several changes can run in one modify block: here the only group is deactivated and then
        // removed at index 0.
        engine.modify { setActive(group, false); removeDroneGroup(fit, 0) }
        assertNull(fit.drones.all.firstOrNull())
    }
}
