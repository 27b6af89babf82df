package ru.valrevia.dela

import android.content.Context
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

object Komandy {

    // Как отменить последнее добавленное дело
    private var otkat: (() -> String)? = null

    // Id последнего добавленного дела
    @Volatile private var posledneeId: Long? = null

    // Для кого и с какой видимостью заносятся дела
    @Volatile private var posledneeKomu: Prostranstvo.Komu? = null

    // Id дел из последнего прочитанного списка
    @Volatile private var posledniySpisok: List<Long> = emptyList()

    fun zaraneeSpisok(otvet: String): List<Int> {
        // ответ разбирается как дело, чтобы вытащить, за сколько напомнить
        val slovo = otvet.lowercase(Locale.ROOT).replace("за пару часа", "за полчаса")
        // The prefix makes the parser read the answer as a task.
        val fejkovyiVhod = "дело $slovo"
        val dela = Razbor.razobrat(fejkovyiVhod, LocalDateTime.now())
            .filterIsInstance<Zapis.D>()
        val plan = dela.firstOrNull() ?: return emptyList()
        // The list of offsets wins over the single one; neither gives an empty list.
        return if (plan.zaSpisok.isNotEmpty()) plan.zaSpisok else listOfNotNull(plan.zaMinut)
    }

    fun ispravit(z: Zapis.D, otvet: String, seychas: LocalDateTime = LocalDateTime.now()): Zapis.D? {
        val raw = otvet.lowercase(Locale.ROOT).replace("ё", "е").replace(",", " ").trim()
        val slovo = raw.replace(Regex("(^|\\s)во имя "), " время в ").trim()
        val text = slovo.replace(
            Regex("^(нет|не так|неправильно|исправь|измени|поменяй)\\s+"), ""
        ).trim()
        // новое название
        val nazvanie = Regex(
            "^(название|назови|текст|задача|переименуй|пусть будет|напиши)\\s+(.+)$"
        ).matchEntire(text)
        if (nazvanie != null) {
            val v = nazvanie.groupValues[2].trim()
            return z.copy(tekst = if (v.isNotEmpty()) v[0].uppercase(Locale.ROOT) + v.substring(1) else v)
        }
        // пояснение / заметка
        val zametka = Regex(
            "^(добав\\S*\\s+|запиш\\S*\\s+|сделай\\s+)?" +
                "(пояснени\\S*|заметк\\S*|подробност\\S*|описани\\S*|примечани\\S*)" +
                "\\s+(.+)$"
        ).matchEntire(text)
        if (zametka != null) {
            var v = zametka.groupValues[3].trim()
            if (v.isNotEmpty()) v = v[0].uppercase(Locale.ROOT) + v.substring(1)
            return z.copy(zametka = v)
        }
        // новая дата/время: ответ разбирается как дело, из него берутся данные
        val marker = "дело " + text.replace(
            Regex("^(время|день|дату|дата)\\s+(на\\s+)?"), "в "
        )
        val plan = Razbor.razobrat(marker, seychas).filterIsInstance<Zapis.D>().firstOrNull()
            ?: return null
        val novoe = linkedSetOf<String>()
        var r: Zapis.D = z
        plan.vremya?.let { r = r.copy(vremya = it); novoe.add("время") }
        // The day changes only when it differs from the current one and either isn't today or the
        // text names a day. A time-only answer that parses to today therefore keeps the task's own
        // day.
        if ((plan.den != seychas.toLocalDate() || Regex(
                "(сегодня|завтра|послезавтра|понедельник|вторник|сред|четверг|пятниц" +
                    "|суббот|воскресен|числа|го\\b)"
            ).containsMatchIn(text)) && plan.den != z.den) {
            r = r.copy(den = plan.den); novoe.add("день")
        }
        plan.zaMinut?.let {
            val spisok = if (plan.zaSpisok.isNotEmpty()) plan.zaSpisok else listOfNotNull(plan.zaMinut)
            r = r.copy(zaMinut = it, zaSpisok = spisok); novoe.add("напоминание")
        }
        // повторение: только когда оно явно названо
        if (plan.povtor != Povtor.NET) {
            r = r.copy(povtor = plan.povtor); novoe.add("повторение")
        }
        // Null means nothing was recognised, including when every parsed value matched the task
        // already.
        return if (novoe.isEmpty()) null else r
    }

    // Заносит дело, ставит напоминания и запоминает, как его отменить
    fun sokhranit(c: Context, z: Zapis.D): Otvet {
        val b = Baza.Kogda(c)
        // A single offset stands in for the list when the list is empty.
        val spisok = if (z.zaSpisok.isNotEmpty()) z.zaSpisok else listOfNotNull(z.zaMinut)
        val metka = if ("(на|по) работ".toRegex().containsMatchIn(
            (z.ishodnik + " " + z.tekst).lowercase(Locale.ROOT))) "работа" else ""
        val prostranstvo = posledneeKomu
        // The largest offset is stored as the single value; it is null when there are no
        // reminders.
        val id = b.dobavit(z.tekst, z.den.toString(), z.vremya, z.povtor, spisok.maxOrNull(), false,
            z.zametka, spisok, metka, prostranstvo?.dlya, prostranstvo?.vidimost)
        b.delo(id)?.let { Napominaniya.dlyaDela(c, it) }
        posledneeId = id
        // Only the latest save can be undone; each call replaces the previous closure.
        otkat = {
            b.udalit(id); Napominaniya.snyat(c, id)
            "Убрала «${z.tekst}»."
        }
        val napomnyu = if (spisok.isNotEmpty() && z.vremya != null) {
            val za = spisok.joinToString(", ") { zaSlovami(it) }
            val odno = spisok.singleOrNull()
            val vo = if (odno != null) {
                // With one offset the reminder clock time is spoken: 10:00 minus 30 gives 09:30,
                // and 00:15 minus 30 wraps to 23:45.
                val t = LocalTime.parse(z.vremya).minusMinutes(odno.toLong())
                " — в " + vremyaSlovami("%02d:%02d".format(t.hour, t.minute))
            } else ""
            ", напомню $za$vo"
        } else ""
        val povtor = if (z.povtor != Povtor.NET) ", " + z.povtor.nazvanie else ""
        val kogoZovem = prostranstvo?.dlyaKogo
        // A named person takes precedence over shared visibility.
        val naKogo = when {
            kogoZovem != null -> " для $kogoZovem"
            prostranstvo?.vidimost == "obshchee" -> " для всех"
            else -> ""
        }
        return Otvet(
            "Записала$naKogo: ${z.tekst}, ${kogdaSlovami(z.den, z.vremya)}$povtor$napomnyu." +
                (if (z.zametka.isNotBlank()) " Пояснение: ${z.zametka}." else ""),
            true,
            listOf(id)
        )
    }

    fun vremyaIzOtveta(otvet: String, seychas: LocalDateTime = LocalDateTime.now()): Pair<String, Int?>? {
        val ochishcheno = Regex("^(да|ага|конечно|давай)[,\\s]+(поставь|поставить)?")
            .replace(otvet.lowercase(Locale.ROOT), "")
        // If stripping the affirmation leaves nothing, as with a bare "да", the whole answer is
        // parsed instead.
        val d = Razbor.razobrat(if (ochishcheno.isNotBlank()) ochishcheno else otvet, seychas)
            .filterIsInstance<Zapis.D>().firstOrNull() ?: return null
        // Without a time there is nothing to use, so the offset alone is dropped.
        val vremya = d.vremya ?: return null
        return vremya to d.zaMinut
    }

    fun zaraneeIzOtveta(otvet: String): Int? {
        val slovo = otvet.lowercase(Locale.ROOT).replace("за пару часа", "за полчаса")
        val d = Razbor.razobrat("дело $slovo", LocalDateTime.now())
            .filterIsInstance<Zapis.D>().firstOrNull()
        return d?.zaMinut
    }

    private fun prochitat(dela: List<Delo>, sDnem: Boolean): String {
        // Ids are kept in spoken order, so item n here is at index n-1.
        posledniySpisok = dela.map { it.id }
        return dela.mapIndexed { i, delo ->
            val den = if (sDnem) {
                kogdaSlovami(LocalDate.parse(delo.den), null).substringBefore(",") + ", "
            } else ""
            val vo = delo.vremya?.let { " в " + vremyaSlovami(it) } ?: ""
            val sdelano = if (delo.sdelano) " — сделано" else ""
            "${i + 1}. $den${delo.tekst}$vo$sdelano"
        }.joinToString(". ") + "."
    }

    private fun otvetPoPrivychkam(b: Baza, seg: LocalDate): Plan {
        // The special mode answers before any habit is read.
        if (PrivychkiPereezd.vOazise(b.kontekstBazy())) {
            return Plan(PrivychkiPereezd.kakVOazise(b.kontekstBazy()), true)
        }
        val list = privychki(b)
        if (list.isEmpty()) {
            return Plan(
                "Привычек пока нет. Скажите, например: добавь привычку зарядка каждый день в 7.",
                true
            )
        }
        return Plan(list.joinToString(". ") { p ->
            val otmetki = otmetkiPrivychki(b, p.id)
            val procent = SilaPrivychki.procent(p, otmetki, seg)
            // Zero percent is spoken as just starting rather than as a number.
            p.nazvanie + (if (procent == 0) ": только начинается" else ": сила $procent процентов") +
                (if (SilaPrivychki.normaVypolnena(p, otmetki, seg)) ", сегодня сделано" else "")
        } + ".", true)
    }
}
