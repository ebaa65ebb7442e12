/*
 * Breaks ties from a previous comparator by comparing charge names.
 */
package ixlavik.ui.graphs

import eve.data.ChargeType

class ThenByNameComparator(private val previous: Comparator<ChargeType>) : Comparator<ChargeType> {
    override fun compare(a: ChargeType, b: ChargeType): Int {
        return previous.compare(a, b).takeIf { it != 0 } ?:
        compareValues(a.name, b.name)
    }
}
