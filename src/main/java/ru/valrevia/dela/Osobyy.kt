package ru.valrevia.dela

import java.time.LocalDate

// Особенный день: одна дата или ежегодное повторение того же дня и месяца.
data class Osobyy(
    val id: Long,
    val den: LocalDate,         // год — с какого года повторять в ежегодном режиме
    val nazvanie: String,
    val cvet: Long,
    val kazhdyyGod: Boolean     // повторяется каждый год
) {
    // 29 февраля в невисокосный год отмечается 28 февраля.
    fun naDen(d: LocalDate): Boolean = if (!kazhdyyGod) d == den else
        d.monthValue == den.monthValue &&
        (d.dayOfMonth == den.dayOfMonth || (den.monthValue == 2 && den.dayOfMonth == 29 && d.dayOfMonth == 28 && !d.isLeapYear)) &&
        d.year >= den.year

    /** Ближайшая дата не раньше [ot]: разовый день — он сам, ежегодный — в этом году или следующем. */
    fun blizhayshayaData(ot: LocalDate): LocalDate {
        if (!kazhdyyGod) return den
        val vEtom = den.withYear(maxOf(ot.year, den.year))
        return if (vEtom.isBefore(ot)) den.withYear(ot.year + 1) else vEtom
    }
}
