/*
 * Turns a phrase that starts with a section word into a Plan for tasks, shopping, habits, work
 * schedules or memorable dates. ponyat finds the section with razdel. If only the section was
 * named, it asks a question and remembers the section in nazvannyyRazdel, so the next phrase can
 * continue it. Otherwise it pulls out the addressee and hands the rest to Komandy, Pokupki or the
 * private grafik and pamyatnayaData builders. Those two return a confirmation text plus a zapis
 * lambda that writes to Baza and sets Komandy.otkat for undo.
 */
package ru.valrevia.dela

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

/** Разбор фраз, начинающихся с названия раздела: дела, покупки, привычки,
 *  график работы, памятные даты. */
object Razdely {

    /**
     * razdel takes the first entry that fits, so longer phrases come before their prefixes:
     * "памятные даты" precedes "памятные", otherwise "даты" would stay in the remainder. ponyat
     * also rebuilds a phrase from the first word listed for a section.
     */
    private val SLOVA = listOf(
        "дела" to "dela", "дело" to "dela", "задача" to "dela",
        "задачи" to "dela", "задание" to "dela",
        "покупки" to "pokupki", "покупка" to "pokupki",
        "список покупок" to "pokupki", "в покупки" to "pokupki", "магазин" to "pokupki",
        "привычки" to "privychki", "привычка" to "privychki",
        "новая привычка" to "privychki",
        "график работы" to "grafik", "график" to "grafik",
        "графики" to "grafik", "смены" to "grafik",
        "памятные даты" to "daty", "памятная дата" to "daty",
        "памятные" to "daty", "дата" to "daty", "даты" to "daty",
        "праздник" to "daty",
    )

    /** Вопрос, который задаётся, если раздел назван без текста. */
    private val VOPROS_RAZDELA = mapOf(
        "dela" to "Какое дело?",
        "pokupki" to "Что купить?",
        "privychki" to "Какая привычка?",
        "grafik" to "Какой график? Например: 2 через 2.",
        "daty" to "Какую дату отметить? Например: 31 декабря Новый год.",
    )

    /** Готовые шаблоны графиков, узнаваемые по словам («график 2 через 2»). */
    private val SHABLONY = listOf(
        Regex("2 (через|на|/) ?2|2 2") to Shablon.DVA_DVA,
        Regex("3 (через|на|/) ?3|3 3") to Shablon.TRI_TRI,
        Regex("сутки (через )?тро|1 (через|на) 3") to Shablon.SUTKI_TROE,
        Regex("сутки (через )?дво|1 (через|на) 2") to Shablon.SUTKI_DVOE,
        Regex("2 дня 2 ноч|два дня две ноч") to Shablon.DEN_NOCH_DVA,
        Regex("день ночь|день-ночь|отсыпн") to Shablon.DEN_NOCH,
        Regex("пятиднев|5 (через|на|/) ?2|5 2|будни") to Shablon.PYATIDNEVKA,
    )

    /**
     * Alternation of month stems that is spliced into the date pattern in pamyatnayaData; "ма[йя]"
     * accepts both "май" and "мая".
     */
    private const val MESYAC =
        "январ\\S*|феврал\\S*|март\\S*|апрел\\S*|ма[йя]|июн\\S*|июл\\S*|" +
            "август\\S*|сентябр\\S*|октябр\\S*|ноябр\\S*|декабр\\S*"

    /** Отмечает привычку на день; false — не вышло. */
    fun otmetitPrivychku(c: Context, p: Privychka, den: java.time.LocalDate): Boolean = try {
        // Any exception is logged through Sbor.oshibka under "otmetit_privychku" and turned into
        // false. Widgets are refreshed only after a successful write.
        Baza(c).otmetitPrivychku(p.id, den); Vidzhety.obnovit(c); true
    } catch (e: Exception) { Sbor.oshibka(c, "otmetit_privychku", e); false }

    /** Сколько раз в неделю: у ежедневной — 7. */
    fun normaPrivychki(p: Privychka): Int = minOf(p.razVNedelyu, 7)

    /**
     * A word matches only if it is the whole phrase or is followed by a space. For example,
     * "покупки хлеб" gives ("pokupki", "хлеб") and a bare "дела" gives ("dela", ""). The
     * comparison is case-sensitive, and null means no section word starts the phrase.
     */
    fun razdel(t: String): Pair<String, String>? {
        for ((slovo, razdel) in SLOVA) {
            if (t == slovo || t.startsWith("$slovo ")) {
                return razdel to t.removePrefix(slovo).trim()
            }
        }
        return null
    }

    // Раздел, названный без текста, и время, когда его назвали.
    @Volatile
    private var nazvannyyRazdel: Pair<String, Long>? = null

    fun ponyat(
        c: Context, b: Baza, t0: String, tz0: String, seychas: LocalDateTime,
    ): Plan? {
        var t = t0
        var tz = tz0
        // Раздел, названный без текста, ждёт продолжения 30 секунд; другой раздел,
        // стоп и конец связи его не продолжают.
        val sr = nazvannyyRazdel
        if (sr != null) {
            // Cleared before the checks, so a remembered section continues at most one following
            // phrase.
            nazvannyyRazdel = null
            val (slovo, kogda) = sr
            // For example, "покупки" followed within 30 s by "молоко" becomes "покупки молоко" in
            // both t and tz.
            if (System.currentTimeMillis() - kogda < 30_000 &&
                razdel(t0) == null &&
                !Komandy.stop(t0) && !Komandy.konecSvyazi(t0)
            ) {
                val raz = SLOVA.first { it.second == slovo }.first
                t = "$raz $t0"
                tz = "$raz $tz0"
            }
        }
        // Null lets other parsers handle the phrase. If tz has no section word, its remainder
        // falls back to ost0.
        val (razdel, ost0) = razdel(t) ?: return null
        val (_, ostTz) = razdel(tz) ?: (razdel to ost0)
        // For shopping, the current list from Pokupki.prochitat is read out before the question.
        if (ost0.isEmpty()) {
            nazvannyyRazdel = razdel to System.currentTimeMillis()
            Komandy.poslednyayaRazdel = razdel
            val hvost = if (razdel == "pokupki") Pokupki.prochitat(b) + " " else ""
            return Plan(hvost + VOPROS_RAZDELA.getValue(razdel), true)
        }
        // «дела на завтра» — вопрос о делах, а не новое дело
        if (razdel == "dela" && Regex(
                "^(на )?(сегодня|завтра|послезавтра|неделю|на неделе|неделе)\$",
            ).matches(ost0)
        ) {
            // "дела на завтра" is re-asked as "что у меня на завтра".
            return Komandy.ponyat(c, "что у меня $ost0", seychas)
        }
        Komandy.poslednyayaRazdel = razdel
        // Для кого и с какой видимостью записать; «всем» / «для всех» — в общее.
        val mtz = Prostranstvo.razobratKomu(c, "поставь $ost0")
        val mt = if (mtz.dlya == null && mtz.vidimost == null)
            Prostranstvo.Komu(ost0, null, null, null)
        else mtz.copy(tekst = mtz.tekst.removePrefix("поставь").trim())
        // A leading "всем" or "для всех" replaces any parsed addressee with the "obshchee" space
        // and is removed from the text.
        val bezObsh = Regex("^(всем|для всех)\\s+").find(mt.tekst)
        val m = if (bezObsh != null)
            Prostranstvo.Komu(mt.tekst.removeRange(bezObsh.range), "obshchee", null, null) else mt
        // второй вариант текста очищается так же, если адресат найден
        val tkOst = if (m.dlya == null && m.vidimost == null) ostTz else
            Prostranstvo.razobratKomu(c, "поставь $ostTz").tekst
                .removePrefix("поставь").trim()
                .replace(Regex("^(всем|для всех)\\s+"), "")
        Komandy.posledneeKomu = m
        // Shopping text has "купить" words stripped and gets the prefix "добавь в покупки"; a null
        // result becomes a fallback Plan. Habit text loses a leading "добавь " and then "новая ".
        return when (razdel) {
            "dela" -> Komandy.novoeDelo(c, b, m.tekst, seychas, m)
            "pokupki" -> Pokupki.ponyat(c, b, "добавь в покупки ${ubratKupit(m.tekst)}",
                "добавь в покупки ${ubratKupit(tkOst)}", m)
                ?: Plan("Не поняла, что купить.", true)
            "privychki" -> Komandy.ponyat(
                c, "добавь привычку ${m.tekst.removePrefix("добавь ").removePrefix("новая ")}",
                seychas,
            )
            "grafik" -> grafik(c, b, m.tekst, seychas)
            else -> pamyatnayaData(c, b, m.tekst, seychas)
        }
    }

    /**
     * Only at the start: "надо купить хлеб" becomes "хлеб".
     */
    private fun ubratKupit(s: String) = s.replace(
        Regex("^(нужно |надо |нам )?(купить|купи|докупить|взять)\\s+"), "",
    )

    private fun grafik(c: Context, b: Baza, ost: String, seychas: LocalDateTime): Plan {
        // Removes at most one command word and then one of "график" or "работы", e.g. "новый
        // график 2 через 2" becomes "2 через 2".
        val t = ost.replace(Regex("^(поставь|поставить|добавь|новый|мой)\\s+"), "")
            .replace(Regex("^(график|работы)\\s+"), "")
        // The first matching pattern wins, which is why "2 дня 2 ноч" is checked before the
        // plainer "день ночь".
        val sh = SHABLONY.firstOrNull { it.first.containsMatchIn(t) }?.second
        if (sh != null) {
            // Start date, by priority: "завтра" gives tomorrow. "с понедельника" gives today if it
            // is Monday, else the next Monday. A template with otPonedelnika gives this week's
            // Monday. Otherwise "с <number> <word>" is resolved through Razbor, and the fallback
            // is today. On a Wednesday, "с понедельника" is five days ahead, while otPonedelnika
            // is two days back.
            val blizko = seychas.toLocalDate().let { d ->
                when {
                    Regex("с завтра|завтра").containsMatchIn(t) -> d.plusDays(1)
                    Regex("с понедельника").containsMatchIn(t) ->
                        d.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
                    sh.otPonedelnika ->
                        d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    else -> Regex("с (\\d{1,2}\\S* \\S+)").find(t)?.let { m ->
                        (Razbor.razobrat("дело на ${m.groupValues[1]}", seychas)
                            .firstOrNull() as? Zapis.D)?.den
                    } ?: d
                }
            }
            // Часы смены: «R=чч:мм-чч:мм», для день-ночь — «D=…;N=…»
            val okno = Regex("с (\\d{1,2})( \\d{2})? до (\\d{1,2})( \\d{2})?").find(t)
            // "с 8 30 до 20" gives n "08:30" and k "20:00", hence "R=08:30-20:00". Day-night
            // templates get "D=08:30-20:00;N=20:00-08:30". An empty string means no hours were
            // given.
            val smeny = okno?.let {
                fun m(d: String, mi: String?) =
                    "%02d:%s".format(d.toInt(), (mi?.trim()?.ifEmpty { "00" }) ?: "00")
                val n = m(it.groupValues[1], it.groupValues[2])
                val k = m(it.groupValues[3], it.groupValues[4])
                if (sh == Shablon.DEN_NOCH || sh == Shablon.DEN_NOCH_DVA)
                    "D=$n-$k;N=$k-$n" else "R=$n-$k"
            }.orEmpty()
            // The word after "называется", "название" or "для" is capitalised, with "Работа" as
            // the default.
            val nazvanie = Regex("(называется|название|для) (\\S+)").find(t)
                ?.groupValues?.get(2)
                ?.replaceFirstChar { it.uppercase() } ?: "Работа"
            // Shows only the first window, so "D=08:00-20:00;N=…" reads ", часы 08:00 до 20:00".
            val tekst = "Поставить график «${sh.nazvanie}» с " +
                Komandy.kogdaSlovami(blizko, null).substringAfter(", ") +
                (if (smeny.isNotEmpty()) ", часы ${smeny.substringAfter("=").substringBefore(";").replace("-", " до ")}" else "")
            // Nothing is stored until zapis runs; undo deletes by the returned id.
            return Plan(tekst, zapis = {
                val id = b.dobavitGrafik(nazvanie, sh.uzor, blizko, null, smeny)
                Komandy.otkat = { b.udalitGrafik(id); "Убрала график." }
                Otvet("Поставила график «${sh.nazvanie}». Календарь окрашен на год вперёд.", true)
            })
        }
        return Plan(
            "Не поняла, какой график. Скажите, например: график 2 через 2, " +
                "сутки через трое или пятидневка.", true,
        )
    }

    private fun pamyatnayaData(c: Context, b: Baza, ost: String, seychas: LocalDateTime): Plan {
        // "отметь 31 декабря Новый год" → "{дд} {месяц} {текст}"
        val t = ost.replace(Regex("^(отметь|запомни|добавь|поставь)\\s+"), "")
        // Needs a day number, an optional ordinal ending and a month, e.g. "31-го декабря" is not
        // matched but "31 декабря" is.
        val dm = Regex("(\\d{1,2})(го|е|ое|ого|я)?\\s+($MESYAC)").find(t)
            ?: return Plan("Не поняла дату. Скажите, например: памятные даты 31 декабря Новый год.", true)
        // The date is resolved through Razbor as "дело на 31 декабря"; any result other than
        // Zapis.D means the date is not understood.
        val den = (Razbor.razobrat("дело на ${dm.groupValues[1]} ${dm.groupValues[3]}", seychas)
            .firstOrNull() as? Zapis.D)?.den
            ?: return Plan("Не поняла дату.", true)
        val rest = t.removeRange(dm.range).trim()
        // «красным цветом» в конце — цвет отметки
        val cvetSlovo = Regex("\\s+(красн|оранжев|желт|зелен|голуб|син|фиолетов|розов)\\S*( цветом)?$")
            .find(" $rest")
        val cvet = if (cvetSlovo != null) Komandy.cvetPoSlovu(cvetSlovo.groupValues[1])
            else Komandy.cvetPoSlovu("")
        val tekst0 = if (cvetSlovo != null) (" $rest").removeRange(cvetSlovo.range).trim() else rest
        // An empty name after dropping the colour and "как " means the user is asked for a name.
        val chistyy = tekst0.removePrefix("как ").trim()
        if (chistyy.isEmpty()) {
            return Plan("Как назвать дату? Скажите, например: 31 декабря Новый год.", true)
        }
        // Because "день" is in the pattern, names such as "День учителя" are also treated as
        // yearly.
        val text = chistyy.replaceFirstChar { it.uppercase() }
        // дни рождения, годовщины, праздники повторяются каждый год
        val godov = Regex(
            "(рожден|годовщин|юбилей|свадьб|нов\\S* год|праздник|день)",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(text)
        val tekst = "Отметить " + Komandy.kogdaSlovami(den, null).substringAfter(", ") +
            ": $text" + if (godov) ", каждый год" else ""
        // The Plan is built with pokazat set to true; the record and its undo are created only
        // when zapis runs.
        return Plan(tekst, zapis = {
            val id = b.dobavitOsobyy(den, text, cvet, godov)
            Komandy.otkat = { b.udalitOsobyy(id); "Убрала отметку «$text»." }
            val povtor = if (godov) ", буду показывать каждый год." else "."
            Otvet("Отметила: $text$povtor", true)
        }, pokazat = true)
    }

}
