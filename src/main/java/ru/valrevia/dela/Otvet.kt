package ru.valrevia.dela

/**
 * Ответ: [tekst] — текст ответа; [izmeneno] — поменялось ли что-то; [novyeId] — id новых дел.
 */
data class Otvet(val tekst: String, val izmeneno: Boolean = false, val novyeId: List<Long> = emptyList())
