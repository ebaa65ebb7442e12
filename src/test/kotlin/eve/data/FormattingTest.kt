/*
 * Checks the number-to-text helpers of eve.data against fixed expected strings: rounding to a
 * maximum precision, and distance, percentage, time, speed and drone units. Each unit is joined to
 * its number by a narrow no-break space (U+202F). Helpers named AtMost drop trailing zeros, while
 * the fixed-precision forms keep them, as the paired cases show.
 */
package eve.data

import kotlin.test.Test
import kotlin.test.assertEquals

class FormattingTest {
    @Test
    fun precisionAtMostRoundsHalfUpAndDropsTrailingZeros() {
        // 12.25 rounds half up to 12.3. The double for 0.15 lies just below 0.15, yet it must
        // still give 0.2. -0.01 must print as 0, with no minus sign.
        assertEquals("12.3", 12.25.toDecimalWithPrecisionAtMost(1))
        assertEquals("0.2", 0.15.toDecimalWithPrecisionAtMost(1))
        assertEquals("2", 2.0.toDecimalWithPrecisionAtMost(2))
        assertEquals("0", (-0.01).toDecimalWithPrecisionAtMost(1))
    }

    @Test
    fun distancesSwitchToKilometersAndJoinUnitsWithNarrowSpace() {
        assertEquals("850\u202fm", 850.0.asDistance())
        // 850 m stays in metres, while 12,400 m becomes 12.4 km. 20,000 m prints as "20 km", but
        // as "20.0 km" with a fixed precision of 1.
        assertEquals("12.4\u202fkm", 12_400.0.asDistance())
        assertEquals("20\u202fkm", 20_000.0.asDistance())
        assertEquals("20.0\u202fkm", 20_000.0.asDistanceWithPrecision(1))
        // A range writes both parts in one unit and gives the unit once. A zero second part is
        // left out, so 5,000 + 0 gives just "5 km".
        assertEquals("1.2+4\u202fkm", asRange(1_200.0, 4_000.0))
        assertEquals("500+200\u202fm", asRange(500.0, 200.0))
        assertEquals("5\u202fkm", asRange(5_000.0, 0.0))
    }

    @Test
    fun fractionsAndPercentages() {
        assertEquals("45.7%", 0.457.fractionAsPercentageWithPrecisionAtMost(1))
        assertEquals("50%", 0.5.fractionAsPercentageWithPrecisionAtMost(1))
        assertEquals("50.0%", 0.5.fractionAsPercentage(1))
        assertEquals("-10%", (-10.0).asPercentageWithPrecisionAtMost(1, true))
        assertEquals("+5.5%", 5.5.asPercentageWithPrecisionAtMost(1, true))
        assertEquals("5.5%", 5.5.asPercentageWithPrecisionAtMost(1))
    }

    @Test
    fun unitsOfTimeSpeedAndDrones() {
        assertEquals("2.5\u202fs", 2500.0.millisAsTimeSec())
        assertEquals("350.5\u202fm/s", 350.5.asSpeed())
        assertEquals("0.045\u202frad/s", 0.045.asTrackingSpeed())
        assertEquals("125\u202fm³", 125.asDroneCapacity(true))
        assertEquals("125", 125.asDroneCapacity(false))
        assertEquals("37.5\u202fMbit/s", 37.5.asDroneBandwidth(true))
        assertEquals("12.3\u202fpts", 12.25.asSensorStrength())
        assertEquals("24\u202fkm 9.5\u202fs 25% 135\u202fm³ 3", listOf(24000.0 to "m", 9500.0 to "ms", 25.0 to "%", 135.0 to "m³", 3.0 to null).joinToString(" ") { (v, u) -> v.withUnit(u) })
    }
}
