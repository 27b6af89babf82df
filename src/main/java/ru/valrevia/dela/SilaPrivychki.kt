package ru.valrevia.dela

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Сила привычки по отмеченным дням: доля выполненного за последние 4 недели. */
object SilaPrivychki {
    private const val OKNO_DNEY = 28L

    /** 0–100: отметок за последние 28 дней (или со дня создания) против ожидаемых по норме `raz` в неделю. */
    fun procent(p: Privychka, dni: Set<LocalDate>, seg: LocalDate = LocalDate.now()): Int {
        val ot = maxOf(seg.minusDays(OKNO_DNEY - 1), p.sozdano)
        val dney = ChronoUnit.DAYS.between(ot, seg) + 1
        if (dney <= 0) return 0
        val ozhidaem = maxOf(1.0, dney * minOf(p.razVNedelyu, 7) / 7.0)
        val sdelano = dni.count { !it.isBefore(ot) && !it.isAfter(seg) }
        return minOf(100, Math.round(sdelano * 100 / ozhidaem).toInt())
    }

    /** Норма недели выполнена: ежедневная — отмечен сегодня; иначе с понедельника отмечено не меньше `raz` дней. */
    fun normaVypolnena(p: Privychka, dni: Set<LocalDate>, seg: LocalDate = LocalDate.now()): Boolean {
        if (p.kazhdyyDen) return seg in dni
        val ponedelnik = seg.with(DayOfWeek.MONDAY)
        return dni.count { !it.isBefore(ponedelnik) && !it.isAfter(seg) } >= p.razVNedelyu
    }

    /** Сколько дней подряд до сегодняшнего пропущено (не раньше дня создания). */
    fun propuskovPodryad(p: Privychka, dni: Set<LocalDate>, seg: LocalDate = LocalDate.now()): Int {
        var n = 0
        var d = seg.minusDays(1)
        while (!d.isBefore(p.sozdano) && d !in dni) { n++; d = d.minusDays(1) }
        return n
    }

    fun slovami(procent: Int): String = when {
        procent >= 100 -> "привычка сложилась"
        procent >= 80 -> "почти привычка"
        procent >= 50 -> "крепнет"
        procent >= 20 -> "набирает силу"
        else -> "только начало"
    }
}
