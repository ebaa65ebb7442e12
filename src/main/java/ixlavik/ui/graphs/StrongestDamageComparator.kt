package ixlavik.ui.graphs

import eve.data.ChargeType
import eve.data.DamageType

/**
 * Orders charges by the damage type in which each of them deals the most damage.
 */
class StrongestDamageComparator : Comparator<ChargeType> {
    override fun compare(
        a: ChargeType,
        b: ChargeType
    ): Int {
        // A missing damage type counts as 0; ties go to the earliest DamageType entry.
        val maxA = DamageType.entries.maxBy { a.damageOfType(it) ?: 0.0 }
        val maxB = DamageType.entries.maxBy { b.damageOfType(it) ?: 0.0 }

        // Orders by DamageType declaration order, not by damage amount.
        return compareValues(maxA, maxB)
    }
}
