// Stand-in for the fitting engine: property values are the items' own attribute values, with no effects applied.
package ixlavik.fitting

import eve.data.EveItemType

/** A property of a fitted item; [value] follows the item's attribute values. */
class AttributeProperty<T>(private val read: () -> T) {
    val value: T get() = read()
}

/** An effect applied to [targetProperty]; [magnitude] is null when it changes nothing. */
class AppliedEffect(val targetProperty: AttributeProperty<*>, val magnitude: Double?)

/** A resource of a fit, such as CPU or drone bandwidth: how much is [used] of the [total]. */
class Resource<T : Number>(private val usedValue: () -> T, val totalProperty: AttributeProperty<T>) {
    val used: T get() = usedValue()
    val total: T get() = totalProperty.value

    /** "used/total" formatted by [format] (value, with units), and whether the use is within the total. */
    fun resourceUseText(format: (value: T, withUnits: Boolean) -> String): Pair<String, Boolean> =
        "${format(used, false)}/${format(total, true)}" to (used.toDouble() <= total.toDouble())
}

/** An item of a fit whose properties are read from the attribute values of its [type]. */
abstract class FitItem<T : EveItemType>(val fit: Fit, val type: T) {
    private val properties = mutableMapOf<String, AttributeProperty<*>?>()

    internal fun attr(name: String): Double? = type.attributeValue(name)

    @Suppress("UNCHECKED_CAST")
    private fun <V> cached(key: String, make: () -> AttributeProperty<V>?) =
        (if (key in properties) properties[key] else make().also { properties[key] = it }) as AttributeProperty<V>?

    /** The property of the attribute [name], or null if the type has no such attribute. */
    internal fun opt(name: String): AttributeProperty<Double>? =
        cached(name) { if (attr(name) == null) null else AttributeProperty { attr(name) ?: 0.0 } }

    /** The property of the attribute [name], [default] when the type doesn't have it. */
    internal fun prop(name: String, default: Double = 0.0): AttributeProperty<Double> =
        cached<Double>("$name=") { AttributeProperty { attr(name) ?: default } }!!

    internal fun intProp(name: String, default: Int = 0): AttributeProperty<Int> =
        cached<Int>("$name#") { AttributeProperty { attr(name)?.toInt() ?: default } }!!

    internal fun optInt(name: String): AttributeProperty<Int>? = if (attr(name) == null) null else intProp(name)

    /** Damage of each type, e.g. for a volley. */
    internal fun damageSum(): Double? = eve.data.DamageType.entries.mapNotNull { attr(it.damageAttributeName) }
        .takeIf { it.isNotEmpty() }?.sum()
}
