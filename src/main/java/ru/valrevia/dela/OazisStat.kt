package ru.valrevia.dela

import android.content.Context
import android.net.Uri
import java.time.LocalDate

/**
 * Статистика из Оазиса.
 * Ничего не знаем — ничего не пишем: пустая строка, экран идёт как обычно.
 */
object OazisStat {

    /**
     * One row per day: the date string, how many times the user was pulled to the feeds, how many
     * times they held out, and minutes spent.
     */
    data class Den(val den: String, val potyanulo: Int, val ustoyal: Int, val minut: Int)

    // Количество дней передаётся аргументом вызова провайдера.
    fun za(c: Context, dney: Int): List<Den>? {
        /**
         * Returns null when the bridge is off, the signature check fails, the call gives no
         * Bundle, or "den" or "popytok" is missing.
         */
        return try {
            if (!MostDannye.vkl(c) || !Podpis.oazisNastoyashchiy(c)) return null
            val resp = c.contentResolver.call(
                Uri.parse("content://ru.valrevia.oazis.most"),
                "statistika",
                dney.toString(),
                null
            ) ?: return null

            val dni = resp.getStringArray("den") ?: return null
            val popytok = resp.getIntArray("popytok") ?: return null
            // Missing "ustoyal" or "minut" become zero arrays, and getOrElse below gives 0 where
            // an array is shorter than dni.
            val ustoyali = resp.getIntArray("ustoyal") ?: IntArray(dni.size)
            val minuty = resp.getIntArray("minut") ?: IntArray(dni.size)
            // Rows follow the length of dni. If "popytok" is shorter, popytok[i] throws and the
            // result becomes null.
            dni.indices.map { i ->
                Den(
                    dni[i],
                    popytok[i],
                    ustoyali.getOrElse(i) { 0 },
                    minuty.getOrElse(i) { 0 }
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike za, this does not check MostDannye.vkl; a reply without "vkl" reads as false through
     * Bundle.getBoolean.
     */
    fun vklVOazise(c: Context): Boolean? {
        return try {
            if (!Podpis.oazisNastoyashchiy(c)) return null
            val resp = c.contentResolver.call(
                Uri.parse("content://ru.valrevia.oazis.most"),
                "status",
                null,
                null
            )
            if (resp != null) resp.getBoolean("vkl") else null
        } catch (_: Exception) {
            null
        }
    }

    fun strokaDnya(c: Context): String {
        val dni = za(c, 1) ?: return ""
        // The last row is taken as today, and an empty list gives the empty string.
        val segodnya = dni.lastOrNull() ?: return ""
        return if (segodnya.potyanulo == 0) {
            if (za(c, 1) != null) "Оазис: сегодня в ленты не тянуло." else ""
        } else {
            "Оазис: тянуло в ленты ${Slova.raz(segodnya.potyanulo)}, устояли ${segodnya.ustoyal}" +
                (if (segodnya.minut > 0) ", в лентах ${segodnya.minut} мин." else ".")
        }
    }

    fun tekstNedeli(c: Context): String {
        val dni = za(c, 7) ?: return ""
        val tyanulo = dni.sumOf { it.potyanulo }
        if (tyanulo == 0) return "Оазис: за неделю в ленты не тянуло ни разу. Отлично!"
        val ustoyali = dni.sumOf { it.ustoyal }
        val minuty = dni.sumOf { it.minut }
        // Лучший день — с наибольшей долей «устояли» от «тянуло».
        val luchshiy = dni.filter { it.potyanulo > 0 }.maxByOrNull { it.ustoyal * 100 / it.potyanulo }
        // For 135 minutes this gives the Slova.chasov text for 2 plus " 15 минут"; for 120 it
        // gives only the Slova.chasov text for 2; below 60, for example 45, it gives "45 минут".
        val minutStroka = if (minuty >= 60) "${Slova.chasov(minuty / 60)} ${minuty % 60}".let { s ->
            if (minuty % 60 > 0) "$s минут" else Slova.chasov(minuty / 60)
        } else "$minuty минут"
        return buildString {
            append("Оазис: за неделю тянуло в ленты ${Slova.raz(tyanulo)}, устояли $ustoyali, ")
            append("в лентах — $minutStroka.")
            if (luchshiy != null) append(" Лучше всего держались в ${denNedeli(luchshiy.den)}.")
        }
    }

    /**
     * Turns an ISO date into a weekday name for "в …": dayOfWeek runs from 1 (Monday) to 7, so
     * subtracting 1 indexes the list; a date that fails to parse gives "этот день".
     */
    private fun denNedeli(s: String): String = try {
        listOf("понедельник", "вторник", "среду", "четверг", "пятницу", "субботу", "воскресенье")[
            LocalDate.parse(s).dayOfWeek.value - 1
        ]
    } catch (_: Exception) {
        "этот день"
    }
}
