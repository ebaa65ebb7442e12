/*
 * These tests read the data returned by EveData.load(). They look up types by id and by name,
 * check booster side effects, charge damage and the charges that fit a module, and apply a
 * mutaplasmid to a drone. They also check that EveData.parse rejects a malformed line with a
 * message that names its position in the input.
 */
package eve.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EveDataTest {
    /**
     * Each test reads this instance's loaded data.
     */
    private val eveData = EveData.load()

    @Test
    fun shippedDataHoldsWhatTheFitEditorReads() {
        val vexor = eveData.shipType(626)
        assertEquals(SensorType.MAGNETOMETRIC, vexor.sensorType)
        // Id 2456 is looked up as a drone in the next test, so this also checks that a non-ship id
        // gives null.
        assertNull(eveData.shipTypeOrNull(2456))
        val bluePill = eveData.itemTypesByName.getValue("Improved Blue Pill Booster") as BoosterType
        assertEquals(0, bluePill.slotIndex)
        assertEquals("Capacitor Capacity", bluePill.sideEffects.first().penalizedAttribute.displayName)
        // Every booster type is expected among the booster market group's item types.
        assertTrue(eveData.boosterTypes.all { it in eveData.marketGroups.boosters.allItemTypes })
        val scourge = eveData.itemTypesByName.getValue("Scourge Light Missile") as ChargeType
        assertEquals(83.0, scourge.damageOfType(DamageType.KINETIC))
        val launcher = eveData.itemTypesByName.getValue("Light Missile Launcher II") as ModuleType
        // The names are compared as a set, so the order the charges are returned in does not
        // matter.
        assertEquals(setOf("Scourge Light Missile", "Mjolnir Light Missile"), eveData.chargesForModule(launcher).map { it.name }.toSet())
    }

    @Test
    fun mutatedTypeOverlaysItsValuesOnItsBaseType() {
        val hobgoblin = eveData.itemTypesById.getValue(2456) as DroneType
        val mutaplasmid = eveData.mutaplasmidsFor(hobgoblin).single()
        val damageMultiplier = eveData.attribute("damageMultiplier")
        // Only damageMultiplier is given a value, 2.0.
        val mutated = mutaplasmid.mutate(hobgoblin, mapOf(damageMultiplier to 2.0))
        assertSame(hobgoblin, mutated.baseType)
        assertEquals("Mutated Hobgoblin II", mutated.name)
        assertEquals(2.0, mutated.attributeValue("damageMultiplier"))
        // Changing a value after the mutation is created must show up in the mutated attribute
        // list.
        mutated.mutation!!.setAttributeValue(damageMultiplier, 2.1)
        assertEquals(damageMultiplier to 2.1, mutated.mutation!!.mutatedAttributesAndValues().first())
        // An attribute the mutation does not set, hp, reads the base type's value.
        assertEquals(hobgoblin.attributeValue("hp"), mutated.attributeValue("hp"))
        // The expected range is 1.92 × 0.9 to 1.92 × 1.15, about 1.728 to 2.208; both 2.0 and 2.1
        // fall inside it.
        assertEquals(1.92 * 0.9..1.92 * 1.15, mutated.mutation!!.attributeValueRange(damageMultiplier))
    }

    @Test
    fun badLineIsReportedWithItsNumber() {
        val e = assertFailsWith<IllegalArgumentException> { EveData.parse(listOf("# c", "drone|1|X|999||")) }
        assertEquals("Bad line 2 of the item data: drone|1|X|999||", e.message)
    }
}
