/*
 * Uses base first; on a tie, the item whose den is fewer days from segodnya, before or after,
 * comes first.
 */
package ru.valrevia.dela

import java.time.LocalDate
import kotlin.Pair

class KomandyNaytiBlizheKSegodnya(private val base: Comparator<Pair<Delo, Comparable<*>?>>, private val segodnya: LocalDate) : Comparator<Pair<Delo, Comparable<*>?>> {
    override fun compare(o1: Pair<Delo, Comparable<*>?>, o2: Pair<Delo, Comparable<*>?>): Int {
        val p = base.compare(o1, o2)
        if (p != 0) return p
        // den must be an ISO date string, or parse throws.
        val d1 = Math.abs(LocalDate.parse(o1.first.den).toEpochDay() - segodnya.toEpochDay())
        val d2 = Math.abs(LocalDate.parse(o2.first.den).toEpochDay() - segodnya.toEpochDay())
        return compareValues(d1, d2)
    }
}
