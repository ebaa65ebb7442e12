package ixlavik.utils

import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap

fun <T> mutableStateSetOf(vararg elements: T): SnapshotStateSet<T> =
    androidx.compose.runtime.mutableStateSetOf(*elements)

/**
 * Returns an auto-suggest function that keeps only the results of this one that match [predicate].
 */
fun <T> (suspend (String) -> List<T>).filterResults(predicate: (T) -> Boolean): suspend (String) -> List<T> =
    { query -> this(query).filter(predicate) }

/**
 * Returns an auto-suggest function that returns the value of [result] for an empty query, unless it
 * is null; all other queries go to this function.
 */
fun <T> (suspend (String) -> List<T>).onEmptyQueryReturn(result: () -> List<T>?): suspend (String) -> List<T> =
    { query -> (if (query.isEmpty()) result() else null) ?: this(query) }

/**
 * A name for a copy of the item named by the receiver, not among [existingNames]: "Name copy", then
 * "Name copy 2", "Name copy 3"...; copying a copy counts on from the original name.
 */
fun String.copyName(existingNames: Sequence<String>): String {
    val taken = existingNames.toSet()
    val baseName = replace(Regex(" copy( \\d+)?$"), "")
    return generateSequence(1) { it + 1 }
        .map { if (it == 1) "$baseName copy" else "$baseName copy $it" }
        .first { it !in taken }
}

/**
 * Counts recompositions by key, for tests.
 */
object CompositionCounters {
    private val counts = ConcurrentHashMap<String, Int>()

    fun recomposed(key: String) {
        counts.merge(key, 1, Int::plus)
    }

    operator fun get(key: String): Int = counts[key] ?: 0
}

fun DpOffsetY(y: Dp) = DpOffset(0.dp, y)

fun Modifier.nonFocusable() = focusProperties { canFocus = false }
