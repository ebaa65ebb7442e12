/*
 * Wraps a list as an index-to-alignment function. Bad indices throw.
 */
package ixlavik.ui.market

import androidx.compose.ui.Alignment

internal class AlignmentListGetter(private val list: List<Alignment>) : (Int) -> Alignment {
    override operator fun invoke(index: Int): Alignment = list[index]
}
