/*
 * Holds five day-part hours as integers, each with a default value.
 */
package ru.valrevia.dela

data class ChasyDnya(
    val utro: Int = 9, val obed: Int = 13, val posleObeda: Int = 14, val vecher: Int = 19, val noch: Int = 23
)
