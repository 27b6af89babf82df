/*
 * Data holder with id, text and kupleno flag; the last three nullable fields default to null.
 */
package ru.valrevia.dela

data class Pokupka(val id: Long, val tekst: String, val kupleno: Boolean,
                   val avtor: String?, val avtorId: String? = null,
                   val dlyaId: String? = null,
                   val vidimost: String? = null)
