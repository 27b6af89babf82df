package ru.valrevia.dela

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

// Модель графика. Узор — коды смен по порядку дней подряд, через запятую.
// Для «Пятидневки» узор не используется: смена берётся по календарю выходных (Prazdniki).
data class Grafik(
    val id: Long,
    val nazvanie: String,
    val uzor: String,
    val nachalo: LocalDate,
    val konec: LocalDate?,
    val vremya: String,            // "R=09:00-18:00;D=08:00-20:00;N=20:00-08:00"
    val aktiven: Boolean = true
) {
    /**
     * Codes that Smena.izKoda does not recognise are dropped, so the cycle length counts only
     * known codes; a pattern with none makes smena() always return null.
     */
    private val smeny: List<Smena> = uzor.split(",").mapNotNull { Smena.izKoda(it) }

    fun smena(den: LocalDate): Smena? {
        if (!aktiven || smeny.isEmpty()) return null
        if (den.isBefore(nachalo)) return null
        if (konec != null && den.isAfter(konec)) return null
        if (uzor == Shablon.PYATIDNEVKA.uzor) {
            return if (Prazdniki.vykhodnoy(den)) Smena.VYKHODNOY else Smena.RABOTA
        }
        // Never negative here, since earlier days already returned. With three shifts, nachalo
        // plus 4 days gives 4 % 3 = 1, the second shift.
        val shag = ChronoUnit.DAYS.between(nachalo, den)   // +1 → следующая смена узора
        return smeny[(shag % smeny.size).toInt()]
    }

    fun chasy(s: Smena): String? {
        val para = vremya.split(";").map { it.split("=") }
        return para.firstOrNull { it.size == 2 && it[0] == s.kod }
            ?.get(1)?.replace("-", "–")
    }

    companion object {
        // Для шаблонов «с понедельника» начало сдвигается на понедельник той же недели.
        fun nachaloDlya(sh: Shablon, den: LocalDate): LocalDate =
            if (sh.otPonedelnika) den.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) else den
    }
}
