/*
 * Wraps base: its result wins, and only when it returns zero do items fall back to sdelano, with
 * false ordering before true.
 */
package ru.valrevia.dela

import kotlin.Pair

class KomandyNaytiNesdelannyeRanshe(private val base: Comparator<Pair<Delo, Comparable<*>?>>) : Comparator<Pair<Delo, Comparable<*>?>> {
    override fun compare(o1: Pair<Delo, Comparable<*>?>, o2: Pair<Delo, Comparable<*>?>): Int {
        val p = base.compare(o1, o2)
        if (p != 0) return p
        // несделанные дела — раньше сделанных
        return compareValues(o1.first.sdelano, o2.first.sdelano)
    }
}
