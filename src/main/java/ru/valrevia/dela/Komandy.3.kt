package ru.valrevia.dela

import android.content.Context
import java.time.LocalDate

// Разбор коротких голосовых команд.
object Komandy {

    /**
     * Короткий ответ «да» или «нет». Возвращает null, если фраза ни то ни другое.
     */
    fun daNet(fraza: String): Boolean? {
        val t = fraza.lowercase().replace("ё", "е").trim()
        return when {
            // NET is checked before DA, so a phrase that matches both counts as "no".
            NET.matches(t) -> false
            DA.matches(t) -> true
            else -> null
        }
    }

    /** Просьба выключить режим. */
    fun etoVyklRezhima(fraza: String): Boolean {
        val t = podgotovit(fraza)
        return REZHIM_VYKL.matches(t)
    }

    /**
     * Выключает активный режим. Если в команде назван другой режим (группы
     * imya1 и imya2), ничего не выключает и подсказывает, какой включён.
     */
    private fun vyklyuchitRezhim(c: Context, m: MatchResult): String {
        val rezhim = Rezhimy.aktivnyy(c) ?: return "Режим и так не включён."
        // The two named groups are concatenated, so whichever one matched supplies the name. A
        // group that did not match adds an empty string.
        val imya = ((m.groups["imya1"]?.value ?: "") + (m.groups["imya2"]?.value ?: "")).trim()
        val nazvannyy = if (imya.isNotEmpty()) Rezhimy.nayti(c, imya) else null
        // This refuses only when a different mode is recognised. A name that is unknown, or that
        // names the active mode, still turns the active mode off.
        if (nazvannyy != null && nazvannyy.id != rezhim.id) {
            return "Режим «${nazvannyy.nazvanie}» не включён. Сейчас включён «${rezhim.nazvanie}» — скажите: выключи режим."
        }
        Rezhimy.vyklyuchit(c)
        return "Режим «${rezhim.nazvanie}» выключен."
    }

    /**
     * План отправки сообщения: текст подтверждения и действие, которое отправляет.
     * Для SMS в подтверждении называется контакт и две последние цифры номера.
     */
    private fun planOtpravki(c: Context, z: Pisma.Zapros, tekst: String): Plan {
        val komu = if (z.kuda.sms) {
            // If the contact is not found, the raw addressee from the request is used and no
            // digits are spoken.
            Pisma.kontakt(c, z.komu)?.let { kontakt ->
                val nomer = kontakt.second.filter { it.isDigit() }.takeLast(2)
                "${kontakt.first}, номер на $nomer,"
            } ?: z.komu
        } else {
            z.komu
        }
        val nazvanie = z.kuda.nazvanie
        // Only the confirmation text is capitalised. The action sends the original text unchanged.
        val tekstSZaglavnoy = tekst.replaceFirstChar { it.uppercase() }
        return Plan(
            "Отправить $komu $nazvanie: «$tekstSZaglavnoy»",
            deystvie = { Otvet(Pisma.otpravit(c, z, tekst)) },
        )
    }

    /** "отмена", "ничего не надо", "не записывай", "забудь", "отбой" — целой фразой. */
    fun otmenaZapisi(fraza: String): Boolean {
        val t = fraza.lowercase().replace("ё", "е").replace(",", " ").replace(Regex("[.!?]"), "")
        val p = Pomoshchnik.ubratObrashchenie(t)
        val vozm = Regex("^(отмена|отменить|ничего не надо|не надо ничего|ничего|не записывай|забудь|отбой)$")
        // The whole phrase must match, so "отмена записи" is not a cancel.
        return vozm.matches(p.replace(Regex("\\s+"), " ").trim())
    }

    /**
     * "стоп", "отмена", "отбой" — просьба остановиться. Фразы про режим, переписку
     * или отмену пункта списка сюда не относятся.
     */
    fun stop(fraza: String): Boolean {
        val t = fraza.lowercase().replace("ё", "е").replace(",", " ")
        val p = Pomoshchnik.ubratObrashchenie(t).replace(Regex("\\s+"), " ").trim()
        val res = Regex("(^|\\s)(режим|переписк|голосов)")
        // The exclusions run before the stop patterns, so "отмена режима" returns false even
        // though it starts with a stop word.
        if (res.containsMatchIn(p)) return false
        // A cancel aimed at a list item, such as "отмени второй пункт" or "отмени 3", is not a
        // stop.
        val otdel = Regex("(отмени|отменить|отмените)\\s+(перв|втор|трет|четв|пят|шест|седьм|восьм|девят|десят|последн|\\d|задач|дело|пункт|номер)")
        if (otdel.containsMatchIn(p)) return false
        val target = Regex(
            "^(стоп|отмена|отмени|отбой|ничего не надо|не надо ничего|не записывай|забудь)\\b.*"
        )
        if (target.matches(p)) return true
        // В короткой фразе стоп-слово может стоять где угодно
        val slov = p.split(" ").size
        val mark = Regex("(^|\\s)(отменить|отмена|отмени|отбой|стоп|выключись|хватит|замолчи|прекрати)(\\s|$)")
        // For example, "ну ладно хватит уже" has 4 words and returns true. A phrase of 8 or more
        // words is a stop only if it starts with a stop word. An empty phrase splits into 1 word.
        return slov <= 7 && mark.containsMatchIn(p)
    }

    /**
     * "конец связи", "до свидания", "до связи", "свободна/свободен", "всё спасибо",
     * "на этом всё", "отдыхай", "отключайся", "конец", "отбой" — только целой фразой.
     */
    fun konecSvyazi(fraza: String): Boolean {
        val prosh = "конец связи|связь окончена|отбой|все спасибо|всё спасибо|" +
                "спасибо все|спасибо всё|на этом все|на этом всё|это все|это всё|" +
                "пока|пока пока|до свидания|до связи|свободна|свободен|" +
                "отдыхай|можешь отдыхать|отключайся|конец|все хватит|всё хватит"
        val re = Regex("^($prosh)$")
        val ч = fraza.lowercase().replace("ё", "е").replace(",", " ")
        val чист = Regex("[.!?]").replace(ч, "")
        val общая = Pomoshchnik.ubratObrashchenie(чист.replace(Regex("\\s+"), " ").trim())
            .replace("ё", "е").replace("всё", "все")
        return re.matches(общая)
    }

    /** "отлично", "понятно", "хорошо", "супер", "класс", "спасибо", "умница". */
    fun odobrenie(fraza: String): Boolean {
        val p = Pomoshchnik.ubratObrashchenie(
            fraza.lowercase().replace("ё", "е").replace(",", " ")
        ).trim()
        val slovo = "(отлично|понятно|ясно|хорошо|ладно|ок|окей|супер|класс|спасибо|благодарю|молодец|умница|все|всё|" +
                "все понятно|понял|поняла|принято|угу|ага)"
        // At most 20 characters may follow the approval word, so "хорошо спасибо" counts but a
        // long sentence does not.
        return Regex("^$slovo\\b.{0,20}$").matches(p)
    }

    /** "да пояснение", "добавь пояснение", "нужно описание", "примечание". */
    fun prosyatPoyasnenie(fraza: String): Boolean {
        val p = fraza.lowercase().replace("ё", "е").replace(",", " ").replace(Regex("\\s+"), " ").trim()
        val prosh = "(да\\s+)?(добав\\S*|запиш\\S*|хочу|нужно|надо)?\\s*" +
                "(пояснени\\S*|заметк\\S*|описани\\S*|подробност\\S*|примечани\\S*)"
        // Everything before the noun is optional, but the noun is required, so "да" alone does not
        // match.
        return Regex("^$prosh$").matches(p)
    }

    /** "неправильно", "не то", "заново", "ошибка", "перепутал", "я ошибся" — пользователь недоволен. */
    fun zanovo(fraza: String): Boolean {
        val p = fraza.lowercase().replace("ё", "е").trim()
        val re = Regex("^(неправильно|неверно|не так|не то|заново|сначала|ошибка|перепутал\\S*|я ошибся|я ошиблась)\\b.*")
        return re.matches(p)
    }

    /** Идёт личный разговор. */
    @Volatile
    var lichnyyRazgovor: Boolean = false

    /** Последний адресат. */
    @Volatile
    var posledneeKomu: Prostranstvo.Komu? = null

    /** Последний открытый раздел. */
    @Volatile
    var poslednyayaRazdel: String? = null

    /** Подменённая дата «сегодня» для тестов. */
    @Volatile
    var testSegodnya: LocalDate? = null

    /** Последний произнесённый текст. */
    @Volatile
    var posledneeSkazannoe: String = ""

    /** Идентификаторы последнего списка. */
    @Volatile
    var posledniySpisok: List<Long> = emptyList()

    /** Запрос, для которого ждём текст. */
    @Volatile
    var zhdemTekst: Pair<Pisma.Zapros, Long>? = null

}
