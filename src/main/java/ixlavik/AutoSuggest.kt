/*
 * Builds name-search functions over booster, drone and module types. The composable variants
 * narrow the candidates by booster slot, by module slot type, or by what fits the fit's drone
 * capacity, and they remember the function per key.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.BoosterType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import ixlavik.fitting.Fit

/**
 * Item suggestions by name: each word of the query must appear in the item's name; names starting
 * with the query come first.
 */
class AutoSuggest internal constructor(eveData: EveData) {
    private val boosters = eveData.boosterTypes.sortedBy { it.name }
    private val drones = eveData.droneTypes.sortedBy { it.name }
    /**
     * Sorted once here. Because sortedBy is stable, the results keep alphabetical order within
     * each rank.
     */
    private val modules = eveData.moduleTypes.sortedBy { it.name }

    val boosterTypes: suspend (String) -> List<BoosterType> = suggest(boosters)

    @Composable
    fun rememberForBoosterTypes(slot: Int) = remember(slot) { suggest(boosters.filter { it.slot == slot }) }

    @Composable
    fun rememberForDroneTypes(fit: Fit) = remember(fit) {
        // The filter runs inside the lambda on each query, so it reads the drone capacity at query
        // time. Drones without a volume count as 0.
        suggest { drones.filter { (it.attributeValue("volume") ?: 0.0) <= fit.drones.capacity.total } }
    }

    @Composable
    fun rememberForModuleTypes(slotType: ModuleSlotType) = remember(slotType) { suggest(modules.filter { it.slotType == slotType }) }

    private fun <T : EveItemType> suggest(items: List<T>) = suggest { items }

    /**
     * For "large shield", a name must contain both "large" and "shield", ignoring case. Names
     * starting with the trimmed query sort first, since false orders before true. A blank query
     * gives an empty list.
     */
    private fun <T : EveItemType> suggest(items: () -> List<T>): suspend (String) -> List<T> = { query ->
        val words = query.lowercase().split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) emptyList()
        else items().filter { item -> words.all { it in item.name.lowercase() } }
            .sortedBy { !it.name.startsWith(query.trim(), ignoreCase = true) }
    }
}
