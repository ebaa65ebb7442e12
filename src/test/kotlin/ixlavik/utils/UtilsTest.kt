/*
 * Unit tests for the name-copy, undo and auto-suggest helpers, run on plain values without the
 * shared context; the suspend tests wrap themselves in runBlocking.
 */
package ixlavik.utils

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class UtilsTest {

    @Test
    fun copyNameIsNotTaken() {
        assertEquals("Fleet copy", "Fleet".copyName(sequenceOf("Fleet")))
        // Taken suffixes are skipped: copy and copy 2 already exist, so the next free name ends in
        // copy 3.
        assertEquals("Fleet copy 3", "Fleet".copyName(sequenceOf("Fleet", "Fleet copy", "Fleet copy 2")))
        // A copy of a copy counts on from the original name
        assertEquals("Fleet copy 2", "Fleet copy".copyName(sequenceOf("Fleet", "Fleet copy")))
    }

    @Test
    fun undoRedoTogetherPerformsInOrderAndRevertsInReverse() = runBlocking {
        val log = mutableListOf<String>()
        // Each action appends to the list it is given, so the list records the order of calls.
        fun action(name: String) = object : UndoRedoAction<MutableList<String>> {
            override suspend fun perform(context: MutableList<String>) { context += "perform $name" }
            override suspend fun revert(context: MutableList<String>) { context += "revert $name" }
        }
        val together = undoRedoTogether(action("a"), action("b"))
        together.perform(log)
        together.revert(log)
        // The combined action reverts in reverse order, so b is undone before a.
        assertEquals(listOf("perform a", "perform b", "revert b", "revert a"), log)
    }

    @Test
    fun autoSuggestFilters() = runBlocking {
        val names: suspend (String) -> List<String> = { query -> listOf("Alpha", "Beta", "Gamma").filter { query in it } }
        // filterResults drops results after the query runs: 'a' matches all three names, and Beta
        // is then removed.
        val filtered = names.filterResults { it != "Beta" }
        assertEquals(listOf("Alpha", "Gamma"), filtered("a"))

        val withDefault = filtered.onEmptyQueryReturn { listOf("Default") }
        assertEquals(listOf("Default"), withDefault(""))
        // A non-empty query ignores the default: 'm' matches only Gamma.
        assertEquals(listOf("Gamma"), withDefault("m"))
        // A null default leaves the empty query to the underlying function
        assertEquals(listOf("Alpha", "Gamma"), filtered.onEmptyQueryReturn { null }(""))
    }
}
