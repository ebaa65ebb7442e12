/*
 * Models item data: attributes with a typed conversion, type groups, a market group tree, damage
 * and sensor attribute naming, and item types with subclasses for ships, modules, charges, drones
 * and boosters. Each item type holds raw double attribute values. A Mutation lays editable values
 * over them, and attributeValues and attributeValue both prefer the mutated value over the type's
 * own. Mutaplasmid.mutate builds a Mutation and asks the base type's mutatedCopy for a new
 * instance that carries the result type's id and name; of the classes shown, only ModuleType and
 * DroneType override mutatedCopy. Mutation values sit in a Compose state map, so setAttributeValue
 * changes what later reads of the type return.
 */
package eve.data

import androidx.compose.runtime.mutableStateMapOf

/**
 * An item attribute; raw values are doubles, [valueOf] gives them in the attribute's own type.
 */
class Attribute<T : Any>(
    val id: Int,
    val name: String,
    val displayName: String?,
    val unit: String?,
    private val convert: (Double) -> T,
) {
    /**
     * Applies the conversion given at construction to a raw value, for example turning a stored
     * double into the attribute's own type.
     */
    fun valueOf(rawValue: Double): T = convert(rawValue)

    override fun toString() = name
}

class TypeGroup(val id: Int, val name: String)

class MarketGroup(val id: Int, val name: String, val iconId: Int?, val parent: MarketGroup?) {
    /**
     * Both lists start empty and are filled after construction. Because allItemTypes is lazy, it
     * is computed on its first read, and items added to this group or any descendant after that
     * read are not included.
     */
    val children = mutableListOf<MarketGroup>()
    val itemTypes = mutableListOf<EveItemType>()

    /** The item types of this group and of all its descendants. */
    val allItemTypes: List<EveItemType> by lazy { itemTypes + children.flatMap { it.allItemTypes } }

    override fun toString() = name
}

class MarketGroups(val all: List<MarketGroup>) {
    /**
     * first throws NoSuchElementException when no parentless group has the name. The five
     * properties below are evaluated at construction, so building MarketGroups fails unless all
     * five roots exist.
     */
    private fun root(name: String) = all.first { it.parent == null && it.name == name }
    val ships = root("Ships")
    val modules = root("Ship Equipment")
    val charges = root("Ammunition & Charges")
    val drones = root("Drones")
    val boosters = root("Boosters")
}

enum class DamageType(val displayName: String, private val key: String) {
    EM("EM", "em"), THERMAL("Thermal", "thermal"), KINETIC("Kinetic", "kinetic"), EXPLOSIVE("Explosive", "explosive");

    /**
     * For example THERMAL gives "thermalDamage"; key is always lowercase, so it is capitalised
     * only when a layer prefix comes before it.
     */
    val damageAttributeName get() = "${key}Damage"

    /** The resonance attribute of a defense layer: prefix "shield", "armor", or "" for structure. */
    fun resonanceAttributeName(layerPrefix: String) =
        if (layerPrefix.isEmpty()) "${key}DamageResonance" else "$layerPrefix${key.replaceFirstChar { it.uppercase() }}DamageResonance"
}

enum class SensorType(val displayName: String, val shortDisplayName: String, private val key: String) {
    RADAR("Radar", "Radar", "Radar"),
    LADAR("Ladar", "Ladar", "Ladar"),
    MAGNETOMETRIC("Magnetometric", "Magnet.", "Magnetometric"),
    GRAVIMETRIC("Gravimetric", "Gravi.", "Gravimetric");

    /**
     * For example LADAR gives "scanLadarStrength" here and "scanLadarStrengthBonus" below.
     */
    val strengthAttributeName get() = "scan${key}Strength"
    val ecmStrengthAttributeName get() = "scan${key}StrengthBonus"

    override fun toString() = displayName
}

enum class ModuleSlotType { HIGH, MEDIUM, LOW, RIG }

/** What a mining module extracts per cycle. */
data class MiningInfo(
    val amountPerCycle: Double,
    val cycleTimeMillis: Double,
    val residueProbability: Double?,
    val residueMultiplier: Double?,
)

/**
 * Not a data class and with no equals override here, so item types compare by identity. That is
 * what the maps keyed by item type rely on, such as resultTypes and the info windows.
 */
open class EveItemType(
    val id: Int,
    val name: String,
    val group: TypeGroup,
    val marketGroup: MarketGroup?,
    val iconId: Int?,
    private val ownAttributeValues: Map<Attribute<*>, Double>,
    open val mutation: Mutation? = null,
) {
    /**
     * ShipType and DroneType override this to true.
     */
    open val isIconRendering: Boolean get() = false

    /** The attribute values of this type; a mutated type's mutated values replace its base type's. */
    val attributeValues: Map<Attribute<*>, Double>
        get() = mutation?.let { ownAttributeValues + it.values } ?: ownAttributeValues

    /**
     * Holds only the unmutated values. If two attributes share a name, mapKeys keeps the later
     * entry.
     */
    private val ownValuesByName by lazy { ownAttributeValues.mapKeys { it.key.name } }

    /**
     * Scans the mutation's values by name first and falls back to the type's own values, so the
     * precedence matches attributeValues. It returns null when neither has the name.
     */
    fun attributeValue(attributeName: String): Double? =
        mutation?.values?.entries?.firstOrNull { it.key.name == attributeName }?.value ?: ownValuesByName[attributeName]

    /**
     * Null when the attribute has no value, otherwise the raw value converted by the attribute.
     */
    operator fun <T : Any> get(attribute: Attribute<T>): T? = attributeValues[attribute]?.let(attribute::valueOf)

    /**
     * result supplies the id and name of the new type. Types that don't override this cannot be
     * passed to Mutaplasmid.mutate.
     */
    internal open fun mutatedCopy(result: EveItemType, mutation: Mutation): EveItemType =
        throw UnsupportedOperationException("$name cannot be mutated")

    override fun toString() = name
}

class ShipType(id: Int, name: String, group: TypeGroup, marketGroup: MarketGroup?, iconId: Int?, values: Map<Attribute<*>, Double>) :
    EveItemType(id, name, group, marketGroup, iconId, values) {
    /**
     * Ships render as icons, unlike the base item type.
     */
    override val isIconRendering get() = true

    /** The sensor type with the highest strength. */
    val sensorType: SensorType by lazy { SensorType.entries.maxBy { attributeValue(it.strengthAttributeName) ?: 0.0 } }
}

/**
 * base and mutation are set only on copies made by mutatedCopy; a module read from the data has
 * neither.
 */
class ModuleType(
    id: Int, name: String, group: TypeGroup, marketGroup: MarketGroup?, iconId: Int?, values: Map<Attribute<*>, Double>,
    val slotType: ModuleSlotType,
    private val base: ModuleType? = null,
    mutation: Mutation? = null,
) : EveItemType(id, name, group, marketGroup, iconId, values, mutation) {
    /**
     * An unmutated module is its own base type.
     */
    val baseType: ModuleType get() = base ?: this

    /** Whether [charge] is of one of this module's charge groups and, if the module has one, of its charge size. */
    fun canLoad(charge: ChargeType): Boolean {
        // Reads chargeGroup1 to chargeGroup3, skipping missing ones and truncating each value to
        // an Int.
        val groups = (1..3).mapNotNull { attributeValue("chargeGroup$it")?.toInt() }
        val size = attributeValue("chargeSize")
        // When the module has no chargeSize, any size fits. When it has one, the charge must have
        // the equal value. For example, module 1.0 with charge 2.0 gives false, and a charge with
        // no chargeSize also gives false.
        return charge.group.id in groups && (size == null || size == charge.attributeValue("chargeSize"))
    }

    /**
     * The copy keeps this module's group, market group, icon and slot type. Its own values are
     * this module's attributeValues, which include any mutation of this module, and this module
     * becomes its base.
     */
    override fun mutatedCopy(result: EveItemType, mutation: Mutation) =
        ModuleType(result.id, result.name, group, marketGroup, iconId, attributeValues, slotType, this, mutation)
}

class ChargeType(id: Int, name: String, group: TypeGroup, marketGroup: MarketGroup?, iconId: Int?, values: Map<Attribute<*>, Double>) :
    EveItemType(id, name, group, marketGroup, iconId, values) {
    /**
     * Null when the charge has no value for that damage attribute.
     */
    fun damageOfType(damageType: DamageType): Double? = attributeValue(damageType.damageAttributeName)
}

class DroneType(
    id: Int, name: String, group: TypeGroup, marketGroup: MarketGroup?, iconId: Int?, values: Map<Attribute<*>, Double>,
    private val base: DroneType? = null,
    mutation: Mutation? = null,
) : EveItemType(id, name, group, marketGroup, iconId, values, mutation) {
    override val isIconRendering get() = true
    /**
     * An unmutated drone is its own base type.
     */
    val baseType: DroneType get() = base ?: this

    /**
     * Works like ModuleType.mutatedCopy: the id and name come from result, the rest from this
     * drone.
     */
    override fun mutatedCopy(result: EveItemType, mutation: Mutation) =
        DroneType(result.id, result.name, group, marketGroup, iconId, attributeValues, this, mutation)
}

class BoosterType(
    id: Int, name: String, group: TypeGroup, marketGroup: MarketGroup?, iconId: Int?, values: Map<Attribute<*>, Double>,
    val sideEffects: List<SideEffect>,
) : EveItemType(id, name, group, marketGroup, iconId, values) {
    /**
     * Read once at construction. A booster type without "boosterness" throws a
     * NullPointerException here.
     */
    val slot: Int = attributeValue("boosterness")!!.toInt()
    /**
     * Zero-based: slot 1 gives index 0.
     */
    val slotIndex: Int get() = slot - 1

    /** When active, changes [penalizedAttribute] of the ship by [magnitude] percent. */
    class SideEffect(val penalizedAttribute: Attribute<*>, val magnitude: Double)
}

/**
 * Turns each of its input types into its result type, with [attributeRanges] giving the range of
 * each mutated attribute as multipliers of the input type's value.
 */
class Mutaplasmid(
    val id: Int,
    val name: String,
    val attributeRanges: Map<Attribute<*>, ClosedFloatingPointRange<Double>>,
    val resultTypes: Map<EveItemType, EveItemType>,
) {
    /**
     * The ends are multiplied by the base value, and min/max reorders them when the value is
     * negative. For example, -10 with range 0.8..1.2 gives -12..-8. A missing base value gives
     * 0..0. getValue throws when the attribute has no range.
     */
    fun attributeValueRange(baseType: EveItemType, attribute: Attribute<*>): ClosedFloatingPointRange<Double> {
        val value = baseType.attributeValues[attribute] ?: 0.0
        val range = attributeRanges.getValue(attribute)
        val (a, b) = value * range.start to value * range.endInclusive
        return minOf(a, b)..maxOf(a, b)
    }

    /** A new mutated type of [baseType], with the given values or else its base values. */
    fun <T : EveItemType> mutate(baseType: T, values: Map<Attribute<*>, Double> = emptyMap()): T {
        // Covers each attribute that has a range: the given value, else the base type's current
        // value, else 0. Given values for attributes without a range are dropped.
        val mutation = Mutation(this, baseType, attributeRanges.keys.associateWith { values[it] ?: baseType.attributeValues[it] ?: 0.0 })
        // getValue throws when baseType is not one of this mutaplasmid's inputs. The cast holds
        // because ModuleType and DroneType copy into their own class.
        @Suppress("UNCHECKED_CAST")
        return baseType.mutatedCopy(resultTypes.getValue(baseType), mutation) as T
    }

    override fun toString() = name
}

class Mutation(val mutaplasmid: Mutaplasmid, val baseType: EveItemType, values: Map<Attribute<*>, Double>) {
    /**
     * Copied into the state map, so later changes to the caller's map don't reach the mutation.
     */
    internal val values = mutableStateMapOf<Attribute<*>, Double>().apply { putAll(values) }

    /**
     * In the order of the mutaplasmid's ranges. getValue needs a value for every ranged attribute,
     * which mutate provides.
     */
    fun mutatedAttributesAndValues(): List<Pair<Attribute<*>, Double>> =
        mutaplasmid.attributeRanges.keys.map { it to values.getValue(it) }

    fun setAttributeValue(attribute: Attribute<*>, value: Double) {
        // The value is stored as given, without consulting attributeValueRange.
        values[attribute] = value
    }

    fun attributeValueRange(attribute: Attribute<*>) = mutaplasmid.attributeValueRange(baseType, attribute)
}
