package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.content.ContextCompat

/**
 * Режим звука напоминаний и запуск звонка.
 */
object Zvuk {

    const val GOLOS = "golos"       // напоминание проговаривается голосом
    const val BUDILNIK = "budilnik"
    const val KOROTKO = "korotko"
    const val TIHO = "tiho"

    /** id «дела» для проверки звонка — не лезет в настоящие записи. */
    const val TEST_ID = -2L

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /**
     * Voice mode is the default when nothing has been saved.
     */
    fun rezhim(c: Context): String = prefs(c).getString("zvuk", GOLOS) ?: GOLOS

    fun zapisat(c: Context, r: String) {
        prefs(c).edit().putString("zvuk", r).apply()
    }

    /**
     * Запускает звон в службе ZvonokSluzhba.
     */
    fun zazvonit(c: Context, id: Long, dolgo: Boolean,
                 raz: Int = 0, zaranee: Boolean = false, za: Int? = null) {
        try {
            // If the service cannot be started, the task is shown as an ordinary notification
            // instead of ringing.
            ContextCompat.startForegroundService(c,
                Intent(c, ZvonokSluzhba::class.java)
                    .putExtra("id", id).putExtra("dolgo", dolgo).putExtra("raz", raz)
                    .putExtra("zaranee", zaranee).putExtra("za", za ?: 0))
        } catch (_: Exception) {
            // служба не запустилась — показываем дело обычным уведомлением
            Baza(c).delo(id)?.let { Napominaniya.pokazatDelo(c, it, zaranee) }
        }
    }

    fun zamolchat(c: Context): Boolean =
        c.stopService(Intent(c, ZvonokSluzhba::class.java))

    /** «через 15 минут», «через 3 часа», «через 2 дня» */
    fun cherez(m: Int): String = when {
        // Days are checked first, so 1440 reads as a day rather than 24 hours. 120 gives hours and
        // 45 gives minutes. 0 falls into the day branch.
        m % 1440 == 0 -> "через " + if (m == 1440) "день" else Slova.dney(m / 1440)
        m % 60 == 0 -> "через " + if (m == 60) "час" else Slova.chasov(m / 60)
        else -> "через ${Slova.minut(m)}"
    }

    /**
     * Текст напоминания для голоса.
     * За сколько — сказанное словами, не «за 60 минут».
     */
    fun tekstNapominaniya(d: Delo, zaranee: Boolean, za: Int?): String =
        (if (d.id == Zvuk.TEST_ID) "Проверка. Напоминания голосом работают."
        else if (zaranee) {
            // The lead time passed in wins over the task's own zaMinut. If both are absent it is
            // 0.
            val minuty = za ?: (d.zaMinut ?: 0)
            val srok = cherez(minuty).replaceFirstChar { it.uppercase() }
            "Внимание! $srok нужно: ${d.tekst}."
        } else "Внимание! Пора: ${d.tekst}.") + (d.zametka?.let { " $it" } ?: "")
}
