/*
 * Describes each kind of market item as a title, a function that picks its item types out of
 * EveData, and a list of extra columns, and draws one grid row per item. Column titles, widths and
 * alignments are built as parallel lists that start with the icon and name columns. Index i in
 * each list and cell(i) in ItemRow therefore all refer to the same column. The five predefined
 * kinds are built in the companion object and collected in all.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.DamageType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.toDecimalWithPrecisionAtMost
import eve.data.withUnit
import ixlavik.ui.Icons

/**
 * A kind of item in the market: its item types and the grid columns that show them, the first
 * holding the icon and the second the name.
 */
internal class EveItemKind<T : EveItemType>(
    val title: String,
    val itemTypes: (EveData) -> List<T>,
    private val columns: List<ItemColumn<T>>,
) {
    /**
     * One extra column; text turns an item into the string shown in that column's cell.
     */
    class ItemColumn<T>(val title: String, val width: Dp, val alignment: Alignment, val text: (T) -> String)

    val columnTitles = listOf("", "Name") + columns.map { it.title }

    /**
     * The icon column is a fixed 32 dp, while the name column gets Dp.Unspecified rather than a
     * fixed width.
     */
    val columnWidths = listOf(32.dp, Dp.Unspecified) + columns.map { it.width }

    /**
     * Built in the same order as columnTitles and columnWidths, so adding or moving a column must
     * keep all three lists aligned.
     */
    val cellAlignment = AlignmentListGetter(listOf(Alignment.Center, Alignment.CenterStart) + columns.map { it.alignment })

    @Composable
    fun ItemRow(scope: GridScope.GridRowScope, itemType: EveItemType) {
        // Unchecked cast: it holds only when itemType came from this kind's own itemTypes, since
        // column.text expects T.
        @Suppress("UNCHECKED_CAST")
        val item = itemType as T
        scope.cell(0) { Icons.EveItemType(item, Modifier.size(24.dp)) }
        scope.cell(1) { Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // Extra columns start at cell 2, after the icon and name cells, matching the two leading
        // entries of the lists above.
        columns.forEachIndexed { index, column ->
            scope.cell(index + 2) { Text(column.text(item), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }

    companion object {
        /**
         * Extra columns default to 80 dp with text aligned to the end.
         */
        private fun <T> column(title: String, width: Dp = 80.dp, alignment: Alignment = Alignment.CenterEnd, text: (T) -> String) =
            ItemColumn(title, width, alignment, text)

        /**
         * Finds an attribute by its name and formats the value with that attribute's unit. An item
         * without the attribute gets an empty string, so a ship with none of the three slot
         * attributes shows "//".
         */
        private fun EveItemType.value(attributeName: String) =
            attributeValues.entries.find { it.key.name == attributeName }?.let { it.value.withUnit(it.key.unit) } ?: ""

        /**
         * Group names are left-aligned in a wider 160 dp column, unlike the numeric columns.
         */
        private fun <T : EveItemType> group() = column<T>("Group", 160.dp, Alignment.CenterStart) { it.group.name }

        val Ships = EveItemKind("Ships", EveData::shipTypes, listOf(
            group(),
            column("Slots") { "${it.value("hiSlots")}/${it.value("medSlots")}/${it.value("lowSlots")}" },
            column("CPU") { it.value("cpuOutput") },
            column("Powergrid") { it.value("powerOutput") },
            column("Velocity") { it.value("maxVelocity") },
        ))

        val Modules = EveItemKind("Modules", EveData::moduleTypes, listOf(
            group(),
            column("Slot") { it.slotType.name.lowercase() },
            column("CPU") { it.value("cpu") },
            column("Powergrid") { it.value("power") },
        ))

        val Charges = EveItemKind("Charges", EveData::chargeTypes, listOf(
            group(),
            column("Damage") { charge -> DamageType.entries.sumOf { charge.damageOfType(it) ?: 0.0 }.toDecimalWithPrecisionAtMost(1) },
        ))

        val Drones = EveItemKind("Drones", EveData::droneTypes, listOf(
            group(),
            column("Bandwidth") { it.value("droneBandwidthUsed") },
            column("Velocity") { it.value("maxVelocity") },
        ))

        val Boosters = EveItemKind("Boosters", EveData::boosterTypes, listOf(
            group(),
            column("Slot") { it.slot.toString() },
            column("Side Effects", 100.dp) { it.sideEffects.size.toString() },
        ))

        /**
         * The order here is the tab order. MarketTab opens on the first entry and uses each kind's
         * index to mark the selected tab.
         */
        val all = listOf<EveItemKind<*>>(Ships, Modules, Charges, Drones, Boosters)
    }
}
