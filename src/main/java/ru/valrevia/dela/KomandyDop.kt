/*
 * Matches a lowercase command text against fixed whole-string patterns and turns the first match
 * into a Plan, or returns null. ponyat checks the patterns in a fixed order and returns at the
 * first hit. Queries about time, date, task counts, search and dates build their reply text at
 * once from seychas, b and Prazdniki. Habit removal, theme, reminder sound, listening mode and
 * volume only wrap their change and its Otvet in an skBuilder lambda that captures c and b. den
 * renders every date in a reply relative to today.
 */
package ru.valrevia.dela

import android.content.Context
import android.media.AudioManager
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

/**
 * Дополнительные команды: время, дата, сколько дел сделано сегодня,
 * поиск дел, закрытие дня, удаление привычки, ближайшие и памятные даты,
 * тема, звук напоминаний, режим прослушивания и громкость.
 */
object KomandyDop {

    /**
     * All patterns are anchored, lowercase and spell е instead of ё, so input in another case or
     * with ё does not match.
     */
    private val VREMYA = Regex("^(который час|сколько времени|сколько сейчас времени|скажи время|время)$")
    private val DATA = Regex("^(какое сегодня число|какое число|какое сегодня число и день|какой сегодня день|какой день недели|какая сегодня дата|какое сегодня)$")
    /**
     * Group 5 is the query: in "найди мне дело про молоко" it is "молоко", because the optional
     * groups take "мне", "дело" and "про".
     */
    private val NAYTI = Regex("^(найди|найти|поищи)( мне)?( дело| задачу| дела| задачи)?( про| о| об)? (.+)$")
    private val SKOLKO = Regex("^(сколько дел осталось|сколько осталось дел|сколько дел на сегодня|сколько у меня дел|сколько сделано|сколько дел сделано|сколько я сделал|сколько я сделала)( сегодня)?$")
    private val ZAKRYT_DEN = Regex("^(перенеси несделанное на завтра|перенеси хвосты на завтра|перенеси все на завтра|закрой день|закрыть день|остальное на завтра)$")
    private val UDALIT_PRIVYCHKU = Regex("^(удали|убери|удалить) привычк[уи] (.+)$")
    private val DATY_SKORO = Regex("^(какие даты скоро|ближайшие даты|какие праздники скоро|ближайшие праздники|что скоро|какие дни рождения скоро|ближайшие дни рождения|памятные даты)$")
    /**
     * Group 2 keeps the rest of the text with its leading space, e.g. " мамы", and is joined to
     * group 1 for the search.
     */
    private val KOGDA_DATA = Regex("^когда (день рождения|днюха|годовщина|праздник|юбилей)(.*)$")
    /**
     * Three alternatives: a theme or mode word with an optional verb, "тема как в телефоне", or
     * "темная/светлая тема".
     */
    private val TEMA = Regex("^(включи |сделай |поставь )?(темн|светл|ночн|дневн)\\S* (тему|тема|режим)$|^тема как в телефоне$|^(темная|светлая) тема$")
    private val ZVUK = Regex("^напоминай (голосом|звонком|как будильник|коротко|тихо|без звука)$")
    private val SLUSHAT = Regex("^слушай (всегда|круглосуточно|по расписанию|только на зарядке|на зарядке)$")
    private val GROMCHE = Regex("^(громче|погромче|сделай громче|прибавь звук)$")
    private val TISHE = Regex("^(тише|потише|сделай тише|убавь звук)$")
    private val MAKS = Regex("^(громкость на максимум|на полную громкость|максимальная громкость|громко)$")

    /** Все шаблоны дополнительных команд. */
    val VSE = listOf(VREMYA, DATA, NAYTI, SKOLKO, ZAKRYT_DEN, UDALIT_PRIVYCHKU, DATY_SKORO, KOGDA_DATA, TEMA, ZVUK, SLUSHAT, GROMCHE, TISHE, MAKS)

    /**
     * Gives Russian month names in genitive form and Russian weekday names in den and the date
     * reply.
     */
    private val RU = Locale("ru")

    /**
     * Today, +1 and +2 days get words; any other date, past ones included, is formatted as day,
     * month name and weekday.
     */
    private fun den(d: LocalDate, seg: LocalDate): String = when (d) {
        seg -> "сегодня"
        seg.plusDays(1) -> "завтра"
        seg.plusDays(2) -> "послезавтра"
        else -> d.format(DateTimeFormatter.ofPattern("d MMMM, EEEE", RU))
    }

    fun ponyat(c: Context, b: Baza, t: String, seychas: LocalDateTime): Plan? {
        val seg = seychas.toLocalDate()

        if (t.matches(VREMYA)) {
            // Minutes are zero-padded, so 9:05 is spoken as "Сейчас 9:05." and the hour is not
            // padded.
            val s = String.format("Сейчас %d:%02d.", seychas.hour, seychas.minute)
            return Plan(s, true)
        }
        if (t.matches(DATA)) {
            val s = seg.format(DateTimeFormatter.ofPattern("d MMMM, EEEE", RU))
            // A holiday name, when Prazdniki has one for today, is appended after a comma.
            val praz = Prazdniki.nazvanie(seg)?.let { ", $it" } ?: ""
            return Plan("Сегодня $s$praz.", true)
        }

        SKOLKO.matchEntire(t)?.let {
            val dela = b.zaDni(seg, seg)
            val sdelano = dela.count { d -> d.sdelano }
            // With 5 tasks today and 2 done, this gives "сделано 2 из 5" plus the remaining 3
            // worded by Slova.del.
            val s = if (dela.isEmpty()) "На сегодня дел нет."
                    else "Сегодня сделано $sdelano из ${dela.size}, осталось ${Slova.del(dela.size - sdelano)}."
            return Plan(s, true)
        }

        if (t.matches(ZAKRYT_DEN)) {
            // Only counts today's unfinished tasks for the reply; nothing is moved or changed
            // here.
            val neSdelano = b.zaDni(seg, seg).count { d -> !d.sdelano }
            val s = if (neSdelano == 0) "Все дела на сегодня сделаны."
                    else "Несделанное (${Slova.del(neSdelano)}) само переедет на следующий день — переносить не нужно."
            return Plan(s, true)
        }

        val naytiM = NAYTI.matchEntire(t)
        if (naytiM != null) {
            // Words shorter than 3 letters are dropped and the rest reduced by Pisma.osnova; if
            // nothing is left, ponyat returns null.
            val koren = naytiM.groupValues[5].split(" ").filter { it.length >= 3 }.map { Pisma.osnova(it) }
            if (koren.isEmpty()) return null
            // The search window runs from 30 days back to 365 days ahead.
            val s1 = seg.minusDays(30); val s2 = seg.plusDays(365)
            val naydeno = b.zaDni(s1, s2).filter { d ->
                val tk = d.tekst.lowercase().replace("ё", "е")
                // A task matches only if every root occurs as a substring of its lowercased,
                // ё-to-е text.
                koren.all { tk.contains(it) }
            }.sortedWith(compareBy({ it.sdelano }, { it.den }))
            if (naydeno.isEmpty()) return Plan("Не нашла дел про «${naytiM.groupValues[5]}».", true)
            // At most the first 5 matches are read out.
            val spisok = naydeno.take(5).joinToString("; ") { d ->
                val kogda = den(LocalDate.parse(d.den), seg)
                val v = d.vremya?.let { " в $it" } ?: ""
                "${d.tekst} — $kogda$v" + if (d.sdelano) ", сделано" else ""
            }
            return Plan("Нашла: $spisok.", true)
        }

        UDALIT_PRIVYCHKU.matchEntire(t)?.let {
            val koren = Pisma.osnova(it.groupValues[2])
            // Takes the first habit, in b.privychki() order, whose name passes Pisma.podkhodit
            // with the root.
            val pr = b.privychki().firstOrNull { p -> Pisma.podkhodit(p.chistoeNazvanie(), koren) }
            if (pr == null) return Plan("Не нашла привычку «${it.groupValues[2]}».", true)
            // Nothing is removed here; the lambda archives the habit and calls
            // Podtalkivanie.snyatPrivychku for it, then returns the reply.
            return Plan("Удалить привычку «${pr.chistoeNazvanie()}»", skBuilder = {
                b.arkhivPrivychki(pr.id); Podtalkivanie.snyatPrivychku(c, pr.id)
                Otvet("Привычка «${pr.chistoeNazvanie()}» удалена.", true)
            })
        }

        if (t.matches(DATY_SKORO)) {
            // 61 days, today through today+60 inclusive.
            val gorizont = (0L..60L).map { seg.plusDays(it) }
            // Within each day the user's dates come before the holiday, and take(6) cuts the list
            // after the first six entries in date order.
            val sobst = gorizont.flatMap { d ->
                val praz = Prazdniki.nazvanie(d)
                val vnes = b.osobye().filter { dt -> dt.naDen(d) }.map { d to it.nazvanie }
                vnes + listOfNotNull(praz?.let { d to it })
            }.take(6)
            val s = if (sobst.isEmpty()) "В ближайшие два месяца памятных дат нет."
                    else "Скоро: " + sobst.joinToString("; ") { (d, n) -> "$n — ${den(d, seg)}" } + "."
            return Plan(s, true)
        }
        KOGDA_DATA.matchEntire(t)?.let {
            // Group 1 always has at least 3 letters, so koren is never empty.
            val koren = (it.groupValues[1] + " " + it.groupValues[2]).split(" ").filter { w -> w.length >= 3 }.map { w -> Pisma.osnova(w) }
            fun sovpalo(nazvanie: String) = nazvanie.lowercase().replace("ё", "е").let { tk2 -> koren.count { k -> tk2.contains(k) } }
            val sovpavshie = b.osobye().filter { dt ->
                // At least two roots must appear in the name, or every root when there are fewer.
                // For "когда день рождения мамы" the roots come from "день", "рождения" and
                // "мамы", so any two of the three are enough; the name with the most roots wins,
                // and among those the nearest date.
                sovpalo(dt.nazvanie) >= minOf(2, koren.size)
            }.mapNotNull { dt ->
                val bliz = (0L..366L).map { seg.plusDays(it) }.firstOrNull { d -> dt.naDen(d) }
                bliz?.let { b2 -> b2 to dt.nazvanie }
            }.minWithOrNull(compareBy({ (_, n) -> -sovpalo(n) }, { (d, _) -> d }))
            if (sovpavshie == null) return Plan("Такой даты не нашла. Добавить: «отметь 15 апреля день рождения мамы».", true)
            val (d, n) = sovpavshie
            // Only the first letter of the stored name is capitalised for the reply.
            val tochno = n.replaceFirstChar { ch -> ch.uppercase() }
            return Plan("$tochno — ${den(d, seg)}.", true)
        }

        if (t.matches(TEMA)) {
            val vybor = when {
                // "тема как в телефоне" picks the system theme, "темн" or "ночн" the dark one, and
                // everything else, e.g. "дневной режим", the light one.
                t.contains("телефон") -> Tema.SISTEMA
                Regex("темн|ночн").containsMatchIn(t) -> Tema.TEMN
                else -> Tema.SVET
            }
            return Plan("Тема", skBuilder = {
                Tema.zapisat(c, vybor)
                Otvet(when (vybor) { Tema.TEMN -> "Включила тёмную тему."; Tema.SISTEMA -> "Тема — как в телефоне."; else -> "Включила светлую тему." }, true)
            }, srochno = true)
        }
        ZVUK.matchEntire(t)?.let {
            val r = it.groupValues[1]
            // "голосом" falls to the else branch and gets GOLOS.
            val vybor = when (r) { "тихо", "без звука" -> Zvuk.TIHO; "коротко" -> Zvuk.KOROTKO; "звонком", "как будильник" -> Zvuk.BUDILNIK; else -> Zvuk.GOLOS }
            return Plan("Звук напоминаний", skBuilder = {
                Zvuk.zapisat(c, vybor)
                Otvet(when (vybor) { Zvuk.GOLOS -> "Буду напоминать голосом."; Zvuk.KOROTKO -> "Буду напоминать коротким звуком."
                    Zvuk.BUDILNIK -> "Буду напоминать звонком, как будильник."; else -> "Буду напоминать тихо, без звука." }, true)
            }, srochno = true)
        }

        // Режим прослушивания: по расписанию, только на зарядке или всегда.
        SLUSHAT.matchEntire(t)?.let {
            val vybor = when {
                // "всегда" and "круглосуточно" fall to VSEGDA, and both charging phrasings give
                // ZARYADKA.
                it.groupValues[1].contains("расписан") -> Sluh.RASPISANIE
                it.groupValues[1].contains("заряд") -> Sluh.ZARYADKA
                else -> Sluh.VSEGDA
            }
            return Plan("Когда слушать", skBuilder = {
                Sluh.zapisat(c, vybor)
                val tek = when (vybor) {
                    Sluh.RASPISANIE -> "Слушаю по расписанию — его можно поменять в приложении."
                    Sluh.ZARYADKA -> "Слушаю только на зарядке."
                    else -> "Слушаю всегда."
                }
                Otvet(tek, true)
            }, srochno = true)
        }

        // Громкость: меняет потоки музыки и будильника шагом в пятую часть шкалы
        // (или ставит максимум).
        val golosa = c.getSystemService(AudioManager::class.java)!!
        // The AudioManager is fetched before the check, so this runs for every text that reaches
        // here.
        if (golosa != null && (t.matches(GROMCHE) || t.matches(TISHE) || t.matches(MAKS))) {
            return Plan("Громкость", skBuilder = {
                listOf(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.STREAM_ALARM
                ).forEach { potok ->
                    val maks = golosa.getStreamMaxVolume(potok)
                    val tekushchaya = golosa.getStreamVolume(potok)
                    // With a maximum of 15 the step is 3, and with a maximum below 5 the step is
                    // 1.
                    val shag = max(1, maks / 5)
                    // From 14, louder gives min(15, 17) = 15; from 3, quieter gives max(1, 0) = 1,
                    // so quieter never goes below 1.
                    val novaya = when {
                        t.matches(MAKS) -> maks
                        t.matches(GROMCHE) -> minOf(maks, tekushchaya + shag)
                        else -> max(1, tekushchaya - shag)
                    }
                    // Flags 0 changes the volume without showing the volume panel; a failure is
                    // ignored, so the other stream is still set.
                    try { golosa.setStreamVolume(potok, novaya, 0) } catch (_: Exception) {}
                }
                val tek = when {
                    t.matches(MAKS) -> "Громкость на максимум."
                    t.matches(GROMCHE) -> "Сделала громче."
                    else -> "Сделала тише."
                }
                Otvet(tek)
            }, srochno = true)
        }

        // Null means none of these commands matched.
        return null
    }
}
