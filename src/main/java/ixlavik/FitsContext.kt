/*
 * Keeps the stored fits as Compose state, reads them from a file on construction, and rewrites the
 * whole file on add and on modifyAndSave. engineFitOf builds an engine fit from a stored fit
 * inside a FittingEngine modification and caches it by fit id. modifyAndSave runs a modification,
 * then regenerates the stored form of every cached engine fit from the engine's state. buildFit
 * and toStoredFit convert between the two forms; a mutated item is stored as its base type id plus
 * its mutaplasmid id and attribute values keyed by name.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.storage.readStoredFits
import java.io.File

/**
 * A fit in the fits database.
 */
class FitHandle internal constructor(val fitId: Int, storedFit: StoredFit) {
    /**
     * Compose state, so UI that reads it updates when modifyAndSave replaces it.
     */
    var storedFit: StoredFit by mutableStateOf(storedFit)
        internal set
}

/**
 * The fits database, written to [file] on each save, and the engine fits built from it.
 */
class FitsContext internal constructor(private val file: File, private val eveData: EveData) {
    private val engine = FittingEngine(eveData)
    private val handleList = mutableStateListOf<FitHandle>()
    /**
     * A plain map, not Compose state, keyed by fit id.
     */
    private val engineFits = mutableMapOf<Int, Fit>()

    /** The stored fits, as Compose state. */
    val handles: List<FitHandle> get() = handleList

    init {
        if (file.exists())
            // Each handle takes its id from the stored fit. A missing file leaves the list empty.
            readStoredFits(file.readLines()).forEach { handleList += FitHandle(it.id, it) }
    }

    fun handleById(fitId: Int): FitHandle? = handleList.find { it.fitId == fitId }

    /** Stores a new fit under a new id. */
    fun add(storedFit: StoredFit): FitHandle {
        // One more than the highest id in use: ids 1 and 4 give 5, and no fits give 1. The stored
        // copy gets the same id.
        val id = (handleList.maxOfOrNull { it.fitId } ?: 0) + 1
        return FitHandle(id, storedFit.copy(id = id)).also {
            handleList += it
            save()
        }
    }

    /** The engine fit of [handle], built from its stored form on first use. */
    suspend fun engineFitOf(handle: FitHandle): Fit = engineFits[handle.fitId] ?: engine.modify {
        buildFit(eveData, handle.storedFit)
    }.also { engineFits[handle.fitId] = it }

    /** Modifies engine fits without saving them. */
    suspend fun modify(block: FittingEngine.ModificationScope.() -> Unit) = engine.modify(block)

    /** Modifies engine fits and saves the stored form of every one that changed. */
    suspend fun modifyAndSave(block: FittingEngine.ModificationScope.() -> Unit) {
        engine.modify(block)
        for ((fitId, fit) in engineFits) {
            // Cached fits whose handle is gone are skipped. Handles with no cached engine fit keep
            // their stored form.
            val handle = handleById(fitId) ?: continue
            // Keeps the stored name, since the engine fit carries none.
            handle.storedFit = fit.toStoredFit(handle.storedFit.name, fitId)
        }
        save()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        // Replaces the file with each handle's text, in list order.
        file.writeText(handleList.joinToString("") { it.storedFit.toText() })
    }
}

/**
 * Builds the ship, then each module with its mutation, charge and spoolup cycles, then drones,
 * boosters with their side effects, and cargo. An unknown type id makes getValue throw, and a type
 * of the wrong class makes the cast throw.
 */
private fun FittingEngine.ModificationScope.buildFit(eveData: EveData, storedFit: StoredFit): Fit {
    val types = eveData.itemTypesById
    // Finds the mutaplasmid by id and maps the stored attribute names back to attributes before
    // mutating the unmutated type.
    fun <T : EveItemType> T.mutated(mutation: StoredMutation?): T = if (mutation == null) this else
        eveData.mutaplasmids.first { it.id == mutation.mutaplasmidId }.mutate(this, mutation.values.mapKeys { eveData.attribute(it.key) })
    val fit = newFit(eveData.shipType(storedFit.shipTypeId))
    for (m in storedFit.modules) {
        val module = fitModule(fit, m.slotType, m.slotIndex, (types.getValue(m.typeId) as ModuleType).mutated(m.mutation), m.state)
        m.chargeId?.let { setCharge(module, types.getValue(it) as ChargeType) }
        setSpoolupCycles(module, m.spoolupCycles)
    }
    storedFit.drones.forEach { addDroneGroup(fit, (types.getValue(it.typeId) as DroneType).mutated(it.mutation), it.amount, it.active) }
    for (b in storedFit.boosters) {
        val booster = fitBooster(fit, types.getValue(b.typeId) as BoosterType, b.enabled)
        // Side effects are stored as indices into the booster type's list; an index out of range
        // throws.
        b.activeSideEffects.forEach { setSideEffectActive(booster, booster.type.sideEffects[it], true) }
    }
    storedFit.cargo.forEach { addCargo(fit, types.getValue(it.typeId), it.amount) }
    return fit
}

/** The base type id of a (possibly mutated) item type and its mutation. */
private fun EveItemType.storedIdAndMutation(): Pair<Int, StoredMutation?> = mutation?.let { m ->
    m.baseType.id to StoredMutation(m.mutaplasmid.id, m.mutatedAttributesAndValues().associate { (a, v) -> a.name to v })
} ?: (id to null)

/**
 * The inverse of buildFit. Charges are stored as their type id or null, and booster side effects
 * as the indices of the active ones.
 */
private fun Fit.toStoredFit(name: String, id: Int) = StoredFit(
    name,
    ship.type.id,
    modules.all.map { m ->
        val (typeId, mutation) = m.type.storedIdAndMutation()
        // A mutated module is stored under its base type's id, with the mutation alongside.
        StoredFit.StoredModule(m.slotType, m.slotIndex, typeId, m.state, m.loadedCharge?.type?.id, mutation, m.chosenSpoolupCycles)
    },
    drones.all.map { d ->
        val (typeId, mutation) = d.type.storedIdAndMutation()
        StoredFit.StoredDroneGroup(typeId, d.size, d.active, mutation)
    },
    boosters.fitted.map { b -> StoredFit.StoredBooster(b.type.id, b.enabled, b.type.sideEffects.indices.filter { b.isSideEffectActive(b.type.sideEffects[it]) }) },
    cargohold.contents.map { StoredFit.StoredCargoItem(it.type.id, it.amount) },
    id,
)
