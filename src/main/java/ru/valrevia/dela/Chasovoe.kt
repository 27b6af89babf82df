/*
 * Schedules one alarm at the next hour in CHASY and, when it fires, asks about today's unfinished
 * tasks. postavit cancels the shared PendingIntent and, only if the setting is on, sets it for the
 * time sleduyushchiy returns; zapisat stores the setting, then reschedules. srabotat reschedules
 * first, then builds prompt texts from Baza for Spros.sprosit.
 */
package ru.valrevia.dela

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Напоминания в часы из CHASY о невыполненных делах на сегодня.
 * Включено ли — хранится в настройках.
 */
object Chasovoe {
    const val DEYSTVIE = "ru.valrevia.dela.CHAS"
    const val CHAS_S = 9
    const val CHAS_PO = 21

    private fun sharedPrefs(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
    val CHASY = listOf(9, 13, 18)  // часы, когда напоминать

    fun vkl(c: Context) = sharedPrefs(c).getBoolean("chasovoe", true)

    fun zapisat(c: Context, v: Boolean) {
        sharedPrefs(c).edit().putBoolean("chasovoe", v).apply()
        postavit(c)
    }

    /** Следующее напоминание из списка CHASY (из любого момента). */
    fun sleduyushchiy(seychas: LocalDateTime): LocalDateTime {
        val den = seychas.toLocalDate()
        // Takes the first hour strictly after now: at exactly 13:00, 13 is skipped and 18 chosen;
        // after 18:00 nothing matches, so the next day's 9:00 follows.
        val segodnya = CHASY.firstOrNull { den.atTime(it, 0).isAfter(seychas) }
        return if (segodnya != null) den.atTime(segodnya, 0)
               else den.plusDays(1).atTime(CHASY.first(), 0)
    }

    /**
     * The same request code and action on every call let cancel find the alarm set earlier.
     */
    private fun signal(c: Context) = PendingIntent.getBroadcast(
        c, -9, Intent(c, ChasPriemnik::class.java).setAction(DEYSTVIE),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun postavit(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        // Cancelling first means switching off leaves no alarm and rescheduling never leaves two.
        am.cancel(signal(c))
        if (!vkl(c)) return
        val sleduyushchiy = sleduyushchiy(LocalDateTime.now())
        val ms = sleduyushchiy.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        if (Napominaniya.tochnyeMozhno(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, signal(c))
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, signal(c))
    }

    fun fraza(n: Int): String {
        val zad = if (n == 1) "одну задачу" else Slova.zadach(n)
        return "Осталось выполнить $zad на сегодня."
    }

    fun srabotat(c: Context) {
        // Rescheduling before reading tasks keeps the chain going even when the list is empty.
        postavit(c)
        val spisok = Baza(c).naSegodnya().filter { LocalDate.parse(it.den) <= LocalDate.now() }
        if (spisok.isEmpty()) return
        val vid = spisok.take(10).mapIndexed { i, o ->
            "${i + 1}. ${o.tekst}${if (o.vremya != null) " в ${o.vremya}" else ""}"
        }
        // With 12 tasks, ten are numbered and ". И ещё 2." is appended.
        val povtor = vid.joinToString(". ") + if (spisok.size > 10) ". И ещё ${spisok.size - 10}." else "."
        val spisokTekst = spisok.joinToString("\n") { "• ${it.tekst}" }
        val zagolovok = "📋 ${fraza(spisok.size)}"
        val nadpis = "${fraza(spisok.size)} Прочитать какие?"
        Spros.sprosit(c, 670_000, zagolovok, spisokTekst, nadpis, povtor)
    }
}
