package ru.valrevia.dela

import java.time.LocalDate
import java.util.Locale

object Komandy {

    /** Id дел из последнего прочитанного ответа. */
    @Volatile private var posledniySpisok: List<Long> = emptyList()

    private val RU = Locale("ru")

    private fun spisok(baza: Baza, khvost: String, segodnya: LocalDate, chi: String? = null): String {
        // "послезавтра" contains "завтра", so it must be checked first; a week request matches on
        // the stem "недел".
        val (nachalo, konec, slovo) = when {
            "послезавтра" in khvost -> Triple(segodnya.plusDays(2), segodnya.plusDays(2), "послезавтра")
            "завтра" in khvost -> Triple(segodnya.plusDays(1), segodnya.plusDays(1), "завтра")
            "недел" in khvost -> Triple(segodnya, segodnya.plusDays(6), "на неделе")
            else -> Triple(segodnya, segodnya, "сегодня")
        }
        val dela = baza.zaDni(nachalo, konec, chi).filter { !it.sdelano }
        if (dela.isEmpty()) {
            posledniySpisok = emptyList()
            val s = slovo.replaceFirstChar { it.uppercase() }
            return "$s дел нет. Свободно!"
        }
        // Вслух читаем не больше девяти дел.
        val sChten = dela.take(9)
        val s = slovo.replaceFirstChar { it.uppercase() }
        return "$s ${Slova.del(dela.size)}. " +
                prochitat(sChten, nachalo != konec) +
                (if (dela.size > 9) " И ещё ${dela.size - 9}." else "") +
                " Можно сказать: отметь первую или удали вторую."
    }

    // ---- Смены: отвечаем по графикам работы ----
    private fun otvetPoSmenam(baza: Baza, vopros: String, khvost: String, seg: LocalDate): String {
        val grafiki = baza.grafiki()
        if (grafiki.isEmpty()) return "Графика работы пока нет. Добавьте его в настройках: графики работы."
        return when {
            "выходной" in vopros -> {
                // Checks today plus the next 60 days; a day is off only when every schedule has no
                // shift or a day-off shift.
                val vyh = (0..60).map { seg.plusDays(it.toLong()) }.firstOrNull { dn ->
                    grafiki.all { g -> g.smena(dn).let { s -> s == null || s == Smena.VYKHODNOY } }
                }
                vyh?.let { "Ближайший выходной — ${kogdaSlovami(it, null)}." }
                    ?: "В ближайшие два месяца выходных по графику нет."
            }
            "недел" in khvost || "недел" in vopros -> {
                val dni = (0..6).map { seg.plusDays(it.toLong()) }
                "График на неделю. " + dni.joinToString(". ") { dn ->
                    val v = grafiki.mapNotNull { g -> g.smena(dn)?.let { g to it } }
                    // Weekday names come from the Russian locale and are capitalised.
                    dn.format(java.time.format.DateTimeFormatter.ofPattern("EEEE", RU))
                        .replaceFirstChar { it.uppercase() } + ", " +
                        (if (v.isEmpty()) "ничего"
                        else v.joinToString(", ") { (g, s) ->
                            s.nazvanie + (g.chasy(s)?.let { " с ${it.replace("–", " до ")}" } ?: "")
                        })
                } + "."
            }
            else -> {
                // As above, "послезавтра" is tested before "завтра" because it contains it; any
                // other tail is parsed as a task phrase to pull out a date.
                val kogda = when {
                    "послезавтра" in khvost -> seg.plusDays(2)
                    "завтра" in khvost -> seg.plusDays(1)
                    else -> (Razbor.razobrat("дело $khvost", java.time.LocalDateTime.of(seg, java.time.LocalTime.NOON))
                        .firstOrNull() as? Zapis.D)?.den ?: seg
                }
                // Все графики, где в этот день есть смена, — каждая со своими часами.
                val vse = grafiki.mapNotNull { g -> g.smena(kogda)?.let { g to it } }
                if (vse.isEmpty()) "${kogdaSlovami(kogda, null).replaceFirstChar { it.uppercase() }} по графику ничего нет."
                else "${kogdaSlovami(kogda, null).replaceFirstChar { it.uppercase() }}: " +
                        vse.joinToString("; ") { (g, s) ->
                            s.nazvanie + (g.chasy(s)?.let { " с ${it.replace("–", " до ")}" } ?: "") +
                                (if (vse.size > 1) " (${g.nazvanie})" else "")
                        } + "."
            }
        }
    }

    // ---- Дальше: ближайшее запланированное дело в будущем ----
    private fun dalshe(baza: Baza, seychas: java.time.LocalDateTime): String {
        val kandidaty = baza.zaDni(seychas.toLocalDate(), seychas.toLocalDate().plusDays(14))
            .filter { !it.sdelano }
            .filter { d ->
                // Дела без времени оставляем; со временем — только ещё не наступившие.
                d.vremya == null ||
                    java.time.LocalDateTime.of(java.time.LocalDate.parse(d.den),
                        java.time.LocalTime.parse(d.vremya)).isAfter(seychas)
            }
            .minByOrNull { d ->
                val v = d.vremya?.let { java.time.LocalTime.parse(it) } ?: java.time.LocalTime.of(23, 59)
                java.time.LocalDateTime.of(java.time.LocalDate.parse(d.den), v)
            }
            ?: return "Дальше ничего не запланировано."
        // The remembered list then holds only this one task's id.
        posledniySpisok = listOf(kandidaty.id)
        return "Дальше: ${kandidaty.tekst}, ${kogdaSlovami(java.time.LocalDate.parse(kandidaty.den), kandidaty.vremya)}."
    }

    private fun prosrocheno(baza: Baza, segodnya: LocalDate): String {
        // Covers the 30 days before today; today is excluded and older tasks are not counted.
        val prosr = baza.zaDni(segodnya.minusDays(30), segodnya.minusDays(1)).filter { !it.sdelano }
        if (prosr.isEmpty()) return "Просроченных дел нет."
        return "Просрочено ${Slova.del(prosr.size)}. " + prochitat(prosr.take(9), sDnem = true)
    }

}
