/*
 * Keeps the tournament's compositions and rules. Tournament reads its compositions from a
 * line-based text file when constructed and rewrites the whole file after each add, duplicate,
 * delete or rename. Composition holds its StoredComposition in Compose state, so the UI recomposes
 * on change, and calls back into its Tournament to save. TournamentRules reads the legal booster
 * slots and banned drone names from a classpath properties resource. TournamentsContext pairs the
 * tournament with the rules the editor currently applies.
 */
package ixlavik.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.BoosterType
import eve.data.DroneType
import java.io.File
import java.util.Properties

data class StoredComposition(
    val name: String,
    val ships: List<StoredCompositionShip?>,
    val note: String = "",
) {
    /**
     * A null fitId means a ship without a fit; the file stores it as 0.
     */
    data class StoredCompositionShip(val shipTypeId: Int, val fitId: Int?, val active: Boolean = true)
}

/**
 * A composition of the tournament; renaming it saves the tournament.
 */
class Composition internal constructor(private val tournament: Tournament, stored: StoredComposition) {
    internal var stored: StoredComposition by mutableStateOf(stored)
        private set

    var name: String
        get() = stored.name
        set(value) {
            // The state is updated before saving, so save writes the new name.
            stored = stored.copy(name = value)
            tournament.save()
        }

    val ships: List<StoredComposition.StoredCompositionShip?> get() = stored.ships

    val note: String get() = stored.note
}

/**
 * The tournament's rules, read from the data file shipped with the program.
 */
class TournamentRules(private val props: Properties) {
    /**
     * Splits a comma list, trims each entry and drops empty ones; a missing key gives an empty
     * list.
     */
    private fun list(key: String) = props.getProperty(key, "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    /**
     * A non-numeric slot throws while the rules are constructed. Without the key, the set is empty
     * and no booster is legal.
     */
    private val boosterSlots = list("boosterSlots").map { it.toInt() }.toSet()
    private val bannedDrones = list("bannedDrones").toSet()

    fun isBoosterLegal(boosterType: BoosterType) = boosterType.slot in boosterSlots

    fun isDroneLegal(droneType: DroneType) = droneType.name !in bannedDrones

    companion object {
        fun load() = TournamentRules(Properties().apply {
            // The !! throws when the resource isn't on the classpath.
            TournamentRules::class.java.getResourceAsStream("/ixlavik/tournament-rules.properties")!!.use { load(it) }
        })
    }
}

/**
 * The tournament's compositions, written to [file] on each change.
 */
class Tournament internal constructor(private val file: File, val rules: TournamentRules) {
    var compositions: List<Composition> by mutableStateOf(emptyList())
        private set

    init {
        if (file.exists())
            // Without a file the tournament starts with no compositions; only save creates the
            // file.
            compositions = readCompositions(file.readLines()).map { Composition(this, it) }
    }

    fun addEmptyComposition(name: String) = addComposition(StoredComposition(name, emptyList()))

    fun addComposition(composition: StoredComposition): Composition =
        Composition(this, composition).also {
            // += builds a new list and assigns it to the state, so Compose sees the change.
            compositions += it
            save()
        }

    /**
     * The copy keeps the source's ships and note; only the name differs.
     */
    fun duplicateComposition(composition: Composition, name: String) = addComposition(composition.stored.copy(name = name))

    fun deleteComposition(composition: Composition) {
        // Composition doesn't override equals, so this removes that exact instance.
        compositions -= composition
        save()
    }

    internal fun save() {
        file.parentFile?.mkdirs()
        file.writeText(buildString {
            for (comp in compositions.map { it.stored }) {
                appendLine("composition ${comp.name.replace('\n', ' ')}")
                // Backslashes are doubled before line breaks become \n, so reading can tell them
                // apart. A note containing `C:\new` is written as `C:\\new` and read back with its
                // backslash, not a line break.
                appendLine("note " + comp.note.replace("\\", "\\\\").replace("\n", "\\n"))
                // "empty" lines keep the positions of empty slots.
                comp.ships.forEach { appendLine(if (it == null) "empty" else "ship ${it.shipTypeId} ${it.fitId ?: 0} ${it.active}") }
            }
        })
    }
}

/**
 * Lines before the first composition header are skipped, and unknown keys leave the current
 * composition unchanged.
 */
private fun readCompositions(lines: List<String>): List<StoredComposition> {
    val comps = mutableListOf<StoredComposition>()
    for (line in lines) {
        val (key, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        if (key == "composition") {
            comps += StoredComposition(rest, emptyList())
            continue
        }
        val comp = comps.lastOrNull() ?: continue
        // For a note, each backslash and the character after it are replaced: n gives a line
        // break, and any other character stands for itself. This undoes the escaping in save. A
        // ship line needs three fields, or destructuring throws.
        comps[comps.lastIndex] = when (key) {
            "note" -> comp.copy(note = rest.replace(Regex("""\\(.)""")) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] })
            "empty" -> comp.copy(ships = comp.ships + null)
            "ship" -> rest.split(' ').let { (type, fitId, active) ->
                comp.copy(ships = comp.ships + StoredComposition.StoredCompositionShip(type.toInt(), fitId.toInt().takeIf { it != 0 }, active.toBoolean()))
            }
            else -> comp
        }
    }
    return comps
}

/**
 * The tournament and whether its rules are active.
 */
class TournamentsContext internal constructor(file: File) {
    /**
     * The rules resource is read once, when the context is created.
     */
    val tournament = Tournament(file, TournamentRules.load())

    /** The rules the fit editor follows; null unless the user switched the tournament's rules on. */
    var activeRules: TournamentRules? by mutableStateOf(null)
}
