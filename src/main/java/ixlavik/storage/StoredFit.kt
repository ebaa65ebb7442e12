/*
 * Defines the stored form of a fit, its line-based text format, and a search for stored fits with
 * the same content. toText writes a "fit" header line, then one line per module, drone group,
 * booster and cargo item. readStoredFits starts a new fit at each header and appends each later
 * line to the latest fit. DuplicateFitDetector indexes fits by contentKey, which leaves out names,
 * ids, slot indexes and states. produceDuplicateFitDetector rebuilds the detector in Compose when
 * the fits context or its number of fits changes.
 */
package ixlavik.storage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import eve.data.ModuleSlotType
import ixlavik.FitsContext
import ixlavik.IxlavikContext
import ixlavik.fitting.Module

/**
 * The stored form of a fit; [id] is 0 until the fit is added to the fits database.
 */
data class StoredFit(
    val name: String,
    val shipTypeId: Int,
    val modules: List<StoredModule> = emptyList(),
    val drones: List<StoredDroneGroup> = emptyList(),
    val boosters: List<StoredBooster> = emptyList(),
    val cargo: List<StoredCargoItem> = emptyList(),
    val id: Int = 0,
) {
    data class StoredModule(
        val slotType: ModuleSlotType,
        val slotIndex: Int,
        val typeId: Int,
        val state: Module.State = Module.State.ONLINE,
        val chargeId: Int? = null,
        val mutation: StoredMutation? = null,
        val spoolupCycles: Double? = null,
    )

    data class StoredDroneGroup(val typeId: Int, val amount: Int, val active: Boolean = false, val mutation: StoredMutation? = null)

    /** The mutation of a mutated item: its mutaplasmid and the mutated values by attribute name. */
    data class StoredMutation(val mutaplasmidId: Int, val values: Map<String, Double>) {
        /**
         * Writes "id:name=value;name=value", which readMutation parses back. It must contain no
         * spaces, since readStoredFits splits each line on single spaces and reads the mutation
         * from one field.
         */
        override fun toString() = "$mutaplasmidId:" + values.entries.joinToString(";") { "${it.key}=${it.value}" }
    }

    data class StoredBooster(val typeId: Int, val enabled: Boolean = true, val activeSideEffects: List<Int> = emptyList())

    data class StoredCargoItem(val typeId: Int, val amount: Int)

    /**
     * What makes two fits the same, whatever their names: the ship and the items.
     */
    internal val contentKey: Any
        get() = listOf(
            shipTypeId,
            modules.map { listOf(it.slotType, it.typeId, it.chargeId, it.mutation) }.sortedBy { it.toString() },
            drones.groupBy({ it.typeId to it.mutation }, { it.amount }).mapValues { it.value.sum() },
            boosters.map { it.typeId }.toSet(),
            cargo.groupBy({ it.typeId }, { it.amount }).mapValues { it.value.sum() },
        )

    /** One fit as lines of plain text; read back by [readStoredFits]. */
    internal fun toText() = buildString {
        // Newlines in the name become spaces, so the fit keeps one header line. The name is the
        // last field, so it may contain spaces.
        appendLine("fit $id $shipTypeId ${name.replace('\n', ' ')}")
        // Absent values get placeholders: charge 0, mutation and spoolup "-". readStoredFits turns
        // 0 and "-" back into null.
        modules.forEach { appendLine("m ${it.slotType} ${it.slotIndex} ${it.typeId} ${it.state} ${it.chargeId ?: 0} ${it.mutation ?: "-"} ${it.spoolupCycles ?: "-"}") }
        drones.forEach { appendLine("d ${it.typeId} ${it.amount} ${it.active} ${it.mutation ?: "-"}") }
        // Side effects are joined with commas. An empty list leaves a trailing empty field, which
        // reads back as an empty list.
        boosters.forEach { appendLine("b ${it.typeId} ${it.enabled} ${it.activeSideEffects.joinToString(",")}") }
        cargo.forEach { appendLine("c ${it.typeId} ${it.amount}") }
    }
}

/**
 * Lines before the first "fit" header are skipped, and lines of an unknown kind leave the current
 * fit unchanged.
 */
internal fun readStoredFits(lines: List<String>): List<StoredFit> {
    val fits = mutableListOf<StoredFit>()
    for (line in lines) {
        val p = line.split(' ')
        if (p[0] == "fit") {
            // The name is everything after the third space, so its own spaces survive. A header
            // with no name gives an empty name.
            fits += StoredFit(name = line.split(' ', limit = 4).getOrElse(3) { "" }, shipTypeId = p[2].toInt(), id = p[1].toInt())
            continue
        }
        val fit = fits.lastOrNull() ?: continue
        // Each data line replaces the last fit with a copy that has one more item, so items keep
        // their file order. A module line without an eighth field reads as having no spoolup.
        fits[fits.lastIndex] = when (p[0]) {
            "m" -> fit.copy(modules = fit.modules + StoredFit.StoredModule(
                ModuleSlotType.valueOf(p[1]), p[2].toInt(), p[3].toInt(), Module.State.valueOf(p[4]), p[5].toInt().takeIf { it != 0 }, readMutation(p[6]),
                p.getOrNull(7)?.toDoubleOrNull()))
            "d" -> fit.copy(drones = fit.drones + StoredFit.StoredDroneGroup(p[1].toInt(), p[2].toInt(), p[3].toBoolean(), readMutation(p[4])))
            "b" -> fit.copy(boosters = fit.boosters + StoredFit.StoredBooster(
                p[1].toInt(), p[2].toBoolean(), p.getOrElse(3) { "" }.split(',').mapNotNull { it.toIntOrNull() }))
            "c" -> fit.copy(cargo = fit.cargo + StoredFit.StoredCargoItem(p[1].toInt(), p[2].toInt()))
            else -> fit
        }
    }
    return fits
}

/**
 * Example: "12:a=1.5;b=2" gives mutaplasmid 12 with a=1.5 and b=2.0. "12:" (no values) gives an
 * empty map, because the empty part is filtered out.
 */
private fun readMutation(text: String) = if (text == "-") null else StoredFit.StoredMutation(
    text.substringBefore(':').toInt(),
    text.substringAfter(':').split(';').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=').toDouble() }
)

/**
 * Finds the stored fits that have the same ship and the same items as a given fit, whatever its name.
 */
class DuplicateFitDetector(storedFits: Collection<StoredFit>) {
    // Two keys are equal when they have the same ship type; the same modules by slot type, type,
    // charge and mutation, in any order and at any index; the same drone amounts summed per type
    // and mutation; the same set of booster types; and the same cargo amounts summed per type.
    // Reversing first makes the earliest of several equal fits win, since associateBy keeps the
    // last value for each key.
    private val fitByKey = storedFits.reversed().associateBy { it.contentKey }

    fun findDuplicateOf(fit: StoredFit): StoredFit? = fitByKey[fit.contentKey]

    fun duplicateOfExists(fit: StoredFit) = findDuplicateOf(fit) != null

    companion object {
        /**
         * Takes a snapshot of the current handles; fits added later are only seen by a new
         * detector.
         */
        suspend fun load(fits: FitsContext = IxlavikContext.fits) = DuplicateFitDetector(fits.handles.map { it.storedFit })
    }
}

@Composable
fun produceDuplicateFitDetector(fits: FitsContext): State<DuplicateFitDetector?> =
    produceState<DuplicateFitDetector?>(null, fits, fits.handles.size) {
        value = DuplicateFitDetector.load(fits)
    }
