package ru.valrevia.dela

import android.content.Context
import java.time.LocalDate

/** Режим «Работа»: дела с меткой «работа». */
object Rabota {
    const val METKA = "работа"

    /** Задачи по работе за ±60 дней: несделанные и сделанные в этот день; по дню/времени. */
    fun zadachi(b: Baza, seg: LocalDate = LocalDate.now()): List<Delo> {
        val a = seg.minusDays(60); val z = seg.plusDays(60)
        // Only tasks within 60 days either side of seg are seen. Done tasks stay only if due on
        // seg. Undone tasks sort first, then by ISO day, and "99:99" puts untimed tasks after
        // timed ones.
        return b.zaDni(a, z)
            .filter { it.metka == METKA && (!it.sdelano || it.den == seg.toString()) }
            .sortedWith(compareBy({ it.sdelano }, { it.den }, { it.vremya ?: "99:99" }))
    }

    /** Добавить рабочую задачу на день. */
    fun dobavit(c: Context, b: Baza, tekst: String, den: LocalDate = LocalDate.now()): Long {
        val clean = tekst.trim().let { if (it.isEmpty()) it else it.substring(0,1).uppercase() + it.substring(1) }
        val id = b.dobavit(clean, den.toString(), null, Povtor.NET,
            metka = METKA)
        // Reminders are set only if the new row reads back by id.
        b.delo(id)?.let { Napominaniya.dlyaDela(c, it) }
        return id
    }

    /** Сводка для голоса: до 7 несделанных задач по работе и сводка Master, если он связан. */
    fun svodka(c: Context, b: Baza): String {
        val z = zadachi(b).filter { !it.sdelano }
        val rabota = if (z.isEmpty()) "Своих задач по работе нет." else
            "Задачи по работе: " + z.take(7).mapIndexed { i, x -> "${i + 1}. ${x.tekst}" }.joinToString(". ") + "."
        val lichno = if (Master.svyazan(c)) " " + Master.svodka(c) else ""
        return rabota + lichno
    }
}
