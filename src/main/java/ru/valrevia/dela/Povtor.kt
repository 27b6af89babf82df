/*
 * Repeat options for recurring items: sleduyushchiy steps a date forward by the chosen option, and
 * izKoda restores an option from its stored kod, so the two must stay matched.
 */
package ru.valrevia.dela

import java.time.DayOfWeek
import java.time.LocalDate

// Варианты повтора и расчёт следующей даты.

enum class Povtor(val nazvanie: String) {
    NET("не повторять"),
    DEN("каждый день"),
    BUDNI("по будням"),
    NEDELYA("каждую неделю"),
    MESYAC("каждый месяц");

    // Строковый код повтора; у NET — пустая строка
    val kod: String
        get() = when (this) {
            NET -> ""
            DEN -> "den"
            BUDNI -> "budni"
            NEDELYA -> "nedelya"
            MESYAC -> "mesyac"
        }

    /** Дата следующего повтора; null — если повторения нет. */
    fun sleduyushchiy(den: LocalDate): LocalDate? = when (this) {
        NET -> null
        DEN -> den.plusDays(1)
        BUDNI -> {
            var d = den.plusDays(1)
            // Weekends are skipped from the day after onward: a Friday moves to Saturday, then
            // Sunday, then Monday.
            while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) d = d.plusDays(1)
            d
        }
        NEDELYA -> den.plusWeeks(1)
        // plusMonths clamps to the month's last day, so January 31 gives February 28 or 29.
        MESYAC -> den.plusMonths(1)
    }

    companion object {
        /**
         * A null code matches NET's empty kod, and any unknown code also falls back to NET.
         */
        fun izKoda(kod: String?): Povtor = values().firstOrNull { it.kod == (kod ?: "") } ?: NET
    }
}
