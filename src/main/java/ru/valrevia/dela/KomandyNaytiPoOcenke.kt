/*
 * Sorts pairs by their second value in descending order, putting nulls last; the first element is
 * ignored.
 */
package ru.valrevia.dela

import kotlin.Pair

class KomandyNaytiPoOcenke<T> : Comparator<Pair<T, Comparable<*>?>> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(o1: Pair<T, Comparable<*>?>, o2: Pair<T, Comparable<*>?>): Int {
        val a = o1.second as Comparable<Any?>?
        val b = o2.second as Comparable<Any?>?
        return compareValues(b, a)
    }
}
