/*
 * Holds the game item catalogue parsed from a bundled resource of '|'-separated lines, with lookup
 * maps and per-kind lists derived once at construction. parse reads the lines in order and builds
 * attributes, groups, market groups, booster side effects, item types and mutaplasmids, so a line
 * can refer only to entries defined on earlier lines. Any failure on a line is rethrown with its
 * 1-based number and text. Queries then filter the derived lists, for example for the charges a
 * module can load or the mutaplasmids whose results include an item's base type.
 */
package eve.data

/**
 * The item data of the program, read from the data file by [load].
 */
class EveData(
    val attributes: Map<String, Attribute<*>>,
    val itemTypes: List<EveItemType>,
    val marketGroups: MarketGroups,
    val mutaplasmids: List<Mutaplasmid>,
) {
    /**
     * associateBy keeps the last item for a repeated id or name.
     */
    val itemTypesById: Map<Int, EveItemType> = itemTypes.associateBy { it.id }
    val itemTypesByName: Map<String, EveItemType> = itemTypes.associateBy { it.name }
    val shipTypes = itemTypes.filterIsInstance<ShipType>()
    /**
     * Modules and drones without a market group are left out of these lists but can still be found
     * by id and name.
     */
    val moduleTypes = itemTypes.filterIsInstance<ModuleType>().filter { it.marketGroup != null }
    val chargeTypes = itemTypes.filterIsInstance<ChargeType>()
    val droneTypes = itemTypes.filterIsInstance<DroneType>().filter { it.marketGroup != null }
    val boosterTypes = itemTypes.filterIsInstance<BoosterType>()

    fun attribute(name: String): Attribute<*> = attributes[name] ?: throw NoSuchElementException("No attribute $name")

    /**
     * Returns null both for unknown ids and for ids of items that are not ships.
     */
    fun shipTypeOrNull(id: Int): ShipType? = itemTypesById[id] as? ShipType

    fun shipType(id: Int): ShipType = shipTypeOrNull(id) ?: throw NoSuchElementException("No ship type $id")

    fun chargesForModule(moduleType: ModuleType): List<ChargeType> = chargeTypes.filter(moduleType::canLoad)

    /**
     * Modules and drones are compared through their baseType and other items as themselves, so an
     * item with a baseType gets the same mutaplasmids as that base type.
     */
    fun mutaplasmidsFor(itemType: EveItemType): List<Mutaplasmid> = mutaplasmids.filter { itemType.baseType() in it.resultTypes }

    private fun EveItemType.baseType() = (this as? ModuleType)?.baseType ?: (this as? DroneType)?.baseType ?: this

    companion object {
        const val RESOURCE = "eve/items.txt"

        /**
         * !! fails when the resource is missing from the classpath; use closes the reader once all
         * lines are read.
         */
        fun load(): EveData = EveData::class.java.classLoader.getResourceAsStream(RESOURCE)!!
            .bufferedReader().use { parse(it.readLines()) }

        /**
         * Parses the data file's lines of '|'-separated fields, whose first field is the kind of
         * line; '#' starts a comment line.
         */
        fun parse(lines: List<String>): EveData {
            val attributes = linkedMapOf<String, Attribute<*>>()
            val groups = mutableMapOf<Int, TypeGroup>()
            val marketGroups = linkedMapOf<Int, MarketGroup>()
            val items = linkedMapOf<Int, EveItemType>()
            val sideEffects = mutableMapOf<Int, MutableList<BoosterType.SideEffect>>()
            val mutaplasmids = mutableListOf<Mutaplasmid>()
            // Turns space-separated name=value tokens into a map, so "a=1 b=2" gives {a=1, b=2}. A
            // token without '=' fails the destructuring, and a repeated name keeps its last value.
            fun values(text: String) = text.split(' ').filter { it.isNotBlank() }.associate {
                val (name, value) = it.split('=')
                name to value
            }
            for ((lineIndex, line) in lines.withIndex()) {
                if (line.isBlank() || line.startsWith("#")) continue
                val f = line.split('|')
                try {
                    // An attr line maps values through its type code: i truncates to Int, b gives
                    // true for non-zero, and any other code keeps the Double. Fields 4 and 5
                    // become null when empty.
                    when (val kind = f[0]) {
                        "attr" -> attributes[f[2]] = Attribute(f[1].toInt(), f[2], f[4].ifEmpty { null }, f[5].ifEmpty { null },
                            when (f[3]) { "i" -> Double::toInt; "b" -> { v: Double -> v != 0.0 }; else -> { v: Double -> v } })
                        "group" -> groups[f[1].toInt()] = TypeGroup(f[1].toInt(), f[2])
                        "market" -> MarketGroup(f[1].toInt(), f[2], f[3].toIntOrNull(), f[4].toIntOrNull()?.let(marketGroups::getValue)).let {
                            // A parent must come on an earlier line, since getValue throws for
                            // unknown ids; the child is also added to its parent's children.
                            marketGroups[it.id] = it
                            it.parent?.children?.add(it)
                        }
                        "side" -> sideEffects.getOrPut(f[1].toInt()) { mutableListOf() } += BoosterType.SideEffect(attributes.getValue(f[2]), f[3].toDouble())
                        "mutaplasmid" -> mutaplasmids += Mutaplasmid(
                            f[1].toInt(), f[2],
                            values(f[4]).entries.associate { (name, range) ->
                                val (min, max) = range.split(':').map(String::toDouble)
                                // Each name=min:max becomes a closed range, so 0.9:1.1 gives
                                // 0.9..1.1. The result pairs read next from field 3 are
                                // comma-separated id>id entries, and both items must be defined on
                                // earlier lines.
                                attributes.getValue(name) to min..max
                            },
                            f[3].split(',').associate { pair -> pair.split('>').map { items.getValue(it.toInt()) }.let { it[0] to it[1] } },
                        )
                        else -> {
                            // Every other kind is an item type with an id, name, group id,
                            // optional market group id and name=value attributes.
                            val id = f[1].toInt()
                            val group = groups.getValue(f[3].toInt())
                            val market = f[4].toIntOrNull()?.let(marketGroups::getValue)
                            val raw = values(f[5])
                            // slot is not an attribute, so it is removed before the names are
                            // looked up; modules read it separately, upper-cased into a
                            // ModuleSlotType.
                            val attrValues = (raw - "slot").entries.associate { (name, value) -> attributes.getValue(name) to value.toDouble() }
                            // Boosters get only the side lines read before them, and an unknown
                            // kind fails the line.
                            val item = when (kind) {
                                "ship" -> ShipType(id, f[2], group, market, id, attrValues)
                                "module" -> ModuleType(id, f[2], group, market, id, attrValues, ModuleSlotType.valueOf(raw.getValue("slot").uppercase()))
                                "charge" -> ChargeType(id, f[2], group, market, id, attrValues)
                                "drone" -> DroneType(id, f[2], group, market, id, attrValues)
                                "booster" -> BoosterType(id, f[2], group, market, id, attrValues, sideEffects[id].orEmpty())
                                else -> throw IllegalArgumentException("Unknown kind $kind")
                            }
                            // A later line with the same id replaces the item in this map, but the
                            // earlier item stays in its market group.
                            items[id] = item
                            market?.itemTypes?.add(item)
                        }
                    }
                } catch (e: Exception) {
                    // Wraps every parse error and keeps the cause; lines are numbered from 1.
                    throw IllegalArgumentException("Bad line ${lineIndex + 1} of the item data: $line", e)
                }
            }
            // The linked maps keep attributes, items and market groups in file order.
            return EveData(attributes, items.values.toList(), MarketGroups(marketGroups.values.toList()), mutaplasmids)
        }
    }
}
