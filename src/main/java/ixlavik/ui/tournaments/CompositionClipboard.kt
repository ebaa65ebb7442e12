package ixlavik.ui.tournaments

import eve.data.ShipType
import ixlavik.CompositionExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.tournaments.StoredComposition

/**
 * Exports the ships alone, the inactive ones included.
 */
val ExportCompositionOnly = CompositionExportOptionSettings(includeFits = false, includeNote = false, includeInactiveShips = true)

private const val Header = "Composition: "
private const val InactiveSuffix = " (inactive)"
private const val NoteHeader = "Note:"
private val ShipLine = Regex("""(.+?)(?: \[(.*)])?(\Q$InactiveSuffix\E)?""")

/**
 * The composition as text: a header with its name, a line per ship (its type, its fit's name in
 * brackets, its fit's items indented below) and the note; [compositionFromClipboardText] reads it.
 */
fun clipboardText(composition: Composition, options: CompositionExportOptionSettings): String = buildString {
    val types = IxlavikContext.eveData.itemTypesById
    fun typeName(id: Int) = types[id]?.name ?: "#$id"
    appendLine(Header + composition.name)
    for (ship in composition.ships) {
        if ((ship == null) || (!ship.active && !options.includeInactiveShips)) continue
        val fit = if (options.includeFits) ship.fitId?.let { IxlavikContext.fits.handleById(it)?.storedFit } else null
        append(typeName(ship.shipTypeId))
        if (fit != null) append(" [${fit.name}]")
        appendLine(if (ship.active) "" else InactiveSuffix)
        if (fit != null) {
            fit.modules.forEach { appendLine("    " + typeName(it.typeId) + (it.chargeId?.let { id -> ", " + typeName(id) } ?: "")) }
            fit.drones.forEach { appendLine("    ${typeName(it.typeId)} x${it.amount}") }
            fit.boosters.forEach { appendLine("    " + typeName(it.typeId)) }
        }
    }
    if (options.includeNote && composition.note.isNotBlank()) append(NoteHeader + "\n" + composition.note)
}.trimEnd()

/**
 * Reads a composition written by [clipboardText]; a fit is found among the stored fits by its name
 * and ship type. Returns null when the text is not such a composition.
 */
fun compositionFromClipboardText(text: String): StoredComposition? {
    val lines = text.trim().lines()
    val name = lines.first().takeIf { it.startsWith(Header) }?.removePrefix(Header)?.trim() ?: return null
    val noteIndex = lines.indexOf(NoteHeader).takeIf { it >= 0 } ?: lines.size
    val ships = lines.subList(1, noteIndex).filter { it.isNotBlank() && !it.startsWith(" ") }.map { line ->
        val (typeName, fitName, inactive) = ShipLine.matchEntire(line.trimEnd())!!.destructured
        val shipType = IxlavikContext.eveData.itemTypesByName[typeName] as? ShipType ?: return null
        val fitId = IxlavikContext.fits.handles
            .firstOrNull { it.storedFit.shipTypeId == shipType.id && it.storedFit.name == fitName }?.fitId
        StoredComposition.StoredCompositionShip(shipType.id, fitId.takeIf { fitName.isNotEmpty() }, active = inactive.isEmpty())
    }
    return StoredComposition(name, ships, lines.drop(noteIndex + 1).joinToString("\n"))
}
