package eve.data

import java.math.BigDecimal
import java.math.RoundingMode

/** Joins a value to its unit. */
private const val UNIT_SPACE = "\u202f"

private fun Double.toDecimal(precision: Int, atMost: Boolean): String {
    if (!isFinite()) return toString()
    val rounded = BigDecimal.valueOf(this).setScale(precision, RoundingMode.HALF_UP)
        .let { if (atMost) it.stripTrailingZeros() else it }
    return rounded.toPlainString().let { if (rounded.signum() == 0) it.removePrefix("-") else it }
}

/** The value rounded to [precision] decimals, with trailing zeros dropped: 12.25 with 1 gives "12.3", 2.0 gives "2". */
fun Double.toDecimalWithPrecisionAtMost(precision: Int): String = toDecimal(precision, true)

/** Meters below 1000 m, kilometers with at most one decimal above: "850 m", "12.4 km". */
fun Double.asDistance(): String =
    if (this < 1000) "${toDecimal(0, true)}${UNIT_SPACE}m" else "${(this / 1000).toDecimal(1, true)}${UNIT_SPACE}km"

/** Like [asDistance], with exactly [precision] decimals: "12.0 km". */
fun Double.asDistanceWithPrecision(precision: Int): String =
    if (this < 1000) "${toDecimal(precision, false)}${UNIT_SPACE}m" else "${(this / 1000).toDecimal(precision, false)}${UNIT_SPACE}km"

/** Optimal and falloff, "12+8 km"; just the optimal when there is no falloff. */
fun asRange(optimal: Double, falloff: Double?): String {
    if (falloff == null || falloff == 0.0) return optimal.asDistance()
    return if (optimal + falloff < 1000) "${optimal.toDecimal(0, true)}+${falloff.toDecimal(0, true)}${UNIT_SPACE}m"
    else "${(optimal / 1000).toDecimal(1, true)}+${(falloff / 1000).toDecimal(1, true)}${UNIT_SPACE}km"
}

fun Double.asSpeed(): String = "${toDecimal(1, true)}${UNIT_SPACE}m/s"

fun Double.asTrackingSpeed(): String = "${toDecimal(4, true)}${UNIT_SPACE}rad/s"

/** A fraction as a percentage with exactly [precision] decimals: 0.457 with 1 gives "45.7%". */
fun Double.fractionAsPercentage(precision: Int): String = "${(this * 100).toDecimal(precision, false)}%"

fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int): String = (this * 100).asPercentageWithPrecisionAtMost(precision)

/** A value already in percent: -10.0 gives "-10%", and "+5%" for 5.0 [withSign]. */
fun Double.asPercentageWithPrecisionAtMost(precision: Int, withSign: Boolean = false): String {
    val text = toDecimal(precision, true)
    return if (withSign && !text.startsWith("-") && text != "0") "+$text%" else "$text%"
}

/** Milliseconds shown as seconds: 2500.0 gives "2.5 s". */
fun Double.millisAsTimeSec(): String = "${(this / 1000).toDecimal(2, true)}${UNIT_SPACE}s"

fun Int.asDroneCapacity(withUnits: Boolean): String = if (withUnits) "$this${UNIT_SPACE}m³" else "$this"

fun Double.asDroneBandwidth(withUnits: Boolean): String =
    toDecimal(1, true).let { if (withUnits) "$it${UNIT_SPACE}Mbit/s" else it }

fun Double.asSensorStrength(): String = "${toDecimal(1, true)}${UNIT_SPACE}pts"

/** A value of an attribute in [unit] as shown with its item: distances as [asDistance], milliseconds as seconds. */
fun Double.withUnit(unit: String?): String = when (unit) {
    null -> toDecimal(2, true)
    "m" -> asDistance()
    "ms" -> millisAsTimeSec()
    "%" -> asPercentageWithPrecisionAtMost(2)
    "rad/s" -> asTrackingSpeed()
    else -> "${toDecimal(2, true)}$UNIT_SPACE$unit"
}
