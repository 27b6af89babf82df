package ru.valrevia.dela

import java.time.DayOfWeek
import java.time.LocalDate

// Выходные и праздничные дни РФ + сокращённые предпраздничные — локально, без сети.
// Для годов вне IZVESTNYE_GODY учитываются только выходные и праздники по дате.

object Prazdniki {

    /** Праздники в любой год: месяц/день → название. */
    private val PRAZDNIKI: Map<Pair<Int, Int>, String> = mapOf(
        1 to 1 to "Новый год",
        1 to 2 to "Новогодние каникулы",
        1 to 3 to "Новогодние каникулы",
        1 to 4 to "Новогодние каникулы",
        1 to 5 to "Новогодние каникулы",
        1 to 6 to "Новогодние каникулы",
        1 to 7 to "Рождество",
        1 to 8 to "Новогодние каникулы",
        2 to 23 to "День защитника Отечества",
        3 to 8 to "Международный женский день",
        5 to 1 to "Праздник Весны и Труда",
        5 to 9 to "День Победы",
        6 to 12 to "День России",
        11 to 4 to "День народного единства",
    )

    /** Нерабочие дни (выходные и праздники, включая переносы). */
    private val NERABOCHIE: Set<String> = setOf(
        // 2026
        "2026-01-01", "2026-01-02", "2026-01-05", "2026-01-06", "2026-01-07", "2026-01-08",
        "2026-01-09", "2026-02-23", "2026-03-09", "2026-05-01", "2026-05-11", "2026-06-12",
        "2026-11-04", "2026-12-31",
        // 2027
        "2027-01-01", "2027-01-04", "2027-01-05", "2027-01-06", "2027-01-07", "2027-01-08",
        "2027-02-22", "2027-02-23", "2027-03-08", "2027-05-03", "2027-05-10", "2027-06-14",
        "2027-11-04", "2027-11-05", "2027-12-31",
    )

    /** Обычные субботы, перенесённые в рабочие. */
    private val RABOCHIE_VYKHODNYE: Set<String> = setOf("2027-02-20")

    /** Сокращённые предпраздничные дни (на час короче). */
    private val SOKRASHCHENNYE: Set<String> = setOf(
        "2026-04-30", "2026-05-08", "2026-06-11", "2026-11-03",
        "2027-02-20", "2027-04-30", "2027-06-11", "2027-11-03",
    )

    /** Годы, для которых календарь переносов известен. */
    val IZVESTNYE_GODY = setOf(2026, 2027)

    /**
     * Looks up by month and day only, so it names the date in every year, even when that day is
     * worked.
     */
    fun nazvanie(d: LocalDate): String? = PRAZDNIKI[d.monthValue to d.dayOfMonth]

    fun vykhodnoy(d: LocalDate): Boolean {
        // The yyyy-MM-dd form from toString matches the keys in the sets.
        val k = d.toString()
        // Checked first so that a working Saturday overrides the weekend rule below.
        if (k in RABOCHIE_VYKHODNYE) return false
        if (k in NERABOCHIE) return true
        if (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) return true
        // In known years a fixed holiday counts only if it is listed in NERABOCHIE.
        return d.year !in IZVESTNYE_GODY && nazvanie(d) != null
    }

    /**
     * A listed day off with no holiday name, e.g. 2026-01-09, is a transferred day off.
     */
    fun perenos(d: LocalDate): Boolean = d.toString() in NERABOCHIE && nazvanie(d) == null

    fun rabochiyVykhodnoy(d: LocalDate): Boolean = d.toString() in RABOCHIE_VYKHODNYE

    fun sokrashchennyy(d: LocalDate): Boolean = d.toString() in SOKRASHCHENNYE

    /** Надпись для дня: что за день, если не обычный. */
    fun podpis(d: LocalDate): String? = when {
        nazvanie(d) != null -> nazvanie(d)
        perenos(d) -> "выходной (перенос)"
        // 2027-02-20 is both a working Saturday and a shortened day; this branch wins, so the
        // shortened label is not shown.
        rabochiyVykhodnoy(d) -> "рабочий день (перенос)"
        sokrashchennyy(d) -> "сокращённый день −1 ч"
        else -> null
    }
}
