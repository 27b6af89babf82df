/*
 * Immutable holder for one incoming item; every field except ot and tekst has a default, and kogda
 * defaults to construction time in milliseconds.
 */
package ru.valrevia.dela

data class Vkhodyashchee(
    val ot: String, val tekst: String, val gde: String = "",
    val info: Boolean = false, val otvetit: ((String) -> Boolean)? = null,
    val kogda: Long = System.currentTimeMillis(), val vopros: String? = null,
    val klyuchUv: String? = null, val vremyaUv: Long = 0L,
    val paket: String = "", val zvonok: Boolean = false
)
