package ru.valrevia.dela

import android.content.Context
import java.time.LocalDate
import java.time.LocalDateTime

object Komandy {

    /** Что последнее хотел отменить — для «верни». */
    private var otkat: (() -> String?)? = null

    /** Последнее дело, к которому обращались — на «его/это/последнюю задачу». */
    @Volatile private var posledneeId: Long? = null

    /** Текущий показанный список — на «задача 3», «отмени первую». */
    @Volatile private var posledniySpisok: List<Long> = emptyList()

    private val ZARANEE = Regex("^напомни\\s+(про|о|об|насчет)\\s+(.+?)\\s+(за\\s+.+)$")
    private val TAYMER = Regex("^(таймер|засеки|поставь таймер)\\s+(на\\s+)?(.+)$")
    private val SPASIBO = Regex("^(спасибо|благодарю|молодец|умница)(.*)$")

    /** Привести живую речь к виду, на котором держатся шаблоны. */
    fun podgotovit(fraza: String, sZapyatymi: Boolean = false): String {
        // Order matters. Case is lowered and "ё" becomes "е" before the patterns, which are
        // written in lowercase with "е".
        var s = Pomoshchnik.ubratObrashchenie(fraza.lowercase())
            .replace(",", if (sZapyatymi) " , " else " ")
            .replace(".", " ").replace("?", " ").replace("ё", "е")
            // «дикси, напомни …» — обращение в начале фразы отбрасываем.
            .replace(Regex("^\\s*(дигси|дикси|диксе|диги)\\s+"), "")
            // «напомни завтра пожалуйста» — вежливость не время.
            .replace(Regex("\\s+(пожалуйста|плиз)\\b"), "")
            // «всем» — это расслышанное «в семь».
            .replace(Regex("\\sвсем(?=\\s|$)"), " в семь")
            // «сто у …», «то у …» — расслышанное «что у …».
            .replace(Regex("^(сто|то) у "), "что у ")
            // «с ними отметку» и пр. — расслышанное «сними отметку».
            .replace(Regex("^(с ними|с ним не|сними не) отметку"), "сними отметку")
            // Расслышанные варианты «удали».
            .replace(Regex("^(куда ли|у дали|у дали|удалить|удари|удали те|удолить) "), "удали ")
            .replace(Regex("^отметьте "), "отметь ")
            // Одиночные «отменил», «отменить» и пр. — это «отмени».
            .replace(Regex("^(отменив|отменил|отменить|отмените)$"), "отмени")
            // Всё, что сказано перед командой с номером дела, отбрасываем.
            .replace(Regex("^.+?\\s(?=(удали|отмени|отменить|отмените|отметь|перенеси" +
                "|сними отметку с)\\s+(перв|втор|трет|четв|пят|шест|седьм|восьм|девят|десят|последн|\\d)\\S*(\\s+(дело|задачу|пункт))?\\s*(на\\s.*)?$)"), "")
            // «отмени третью задачу» — это удаление по номеру.
            .replace(Regex("^(отмени|отменить|отмените|отменяй)\\s+(?=(перв|втор|трет|четв|пят|шест|седьм|восьм|девят|десят|последн|\\d|задач|дело|пункт|номер))"), "удали ")
            // «во имя» — расслышанное «время в».
            .replace(Regex("(^|\\s)во имя ")," время в ")
        // Digits are produced after the misheard-word fixes, so an inserted "в семь" is converted
        // as well.
        s = Razbor.chislaVCifry(s)
        // The replacements above can leave doubled spaces, so whitespace is collapsed last.
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * The undo action is cleared only when it returns a reply. A null result keeps it, so the next
     * call tries it again.
     */
    fun vernut(): String {
        val o = otkat
        if (o != null) {
            val r = o()
            if (r != null) {
                otkat = null
                return r
            }
        }
        return "Нечего возвращать."
    }

    /** Это вообще команда, а не заметка. */
    fun etoKomanda(fraza: String): Boolean {
        val s = podgotovit(fraza)
        val osnovnye = listOf(PRIVYCHKA_NOVAYA, PRIVYCHKI_KAK, S_CHEGO, SMENA,
            OSOBYY, SDELANO, SNYAT, PERENOS, VREMYA, ZARANEE, ZAMETKA, VAZHNOE,
            PEREIMENUY, UDALIT, BUDILNIK, TAYMER, VERNI, DALSHE, PROSROCH,
            POMOSH, POVTORI, SPASIBO, ZAMOLCHI, FOKUS, FOKUS_STOP,
            NEDELYA, DEN_ITOG, REZHIM, REZHIM_VYKL, REZHIM_KAKOY, YA_ZA_RULEM,
            NOVOE_IMYA, GOLOS_VKL, GOLOS_VYKL,
            SMENA_START, SMENA_STOP, SMENA_PAUZA, SMENA_DALSHE, SMENA_SKOLKO,
            RABOTA_NOVAYA, RABOTA_KAK, ZASELENIE)
        if (osnovnye.any { it.matches(s) }) return true
        if (KomandyDop.VSE.any { it.matches(s) }) return true
        if (Pisma.razobrat(s) != null) return true
        // A phrase matching CHTO counts as a command only if it has at most seven words.
        if (CHTO.matches(s) && s.split(" ").size <= 7) return true
        if (Pokupki.etoPokupki(s)) return true
        // Фраза с непустым содержимым для раздела, кроме «dela», — тоже команда.
        val razdel = Razdely.razdel(s)
        if (razdel != null && razdel.first != "dela" && razdel.second.isNotEmpty()) return true
        return false
    }

    /**
     * Выполнить разобранное намерение. null — не в нашу компетенцию.
     *
     * [sokhranyatDela]: если false, фраза, не похожая на команду,
     * не разбирается вовсе.
     */
    fun vypolnit(c: Context, fraza: String, sokhranyatDela: Boolean,
                 seychas: LocalDateTime = LocalDateTime.now()): Otvet? {
        // When tasks are not being saved, a phrase that is not a command returns null before any
        // parsing.
        if (!sokhranyatDela && !etoKomanda(fraza)) return null

        val plan = ponyat(c, fraza, seychas) ?: return null
        // An action's reply takes priority. Without an action, the plan description becomes the
        // reply.
        return plan.deystvie?.let { it() } ?: Otvet(plan.opisanie)
    }

    /**
     * Номер дела из фразы: «2», «2го», «второе», «пункт 2».
     * null — если номера нет.
     */
    fun nomer(chto: String): Int? {
        val s = chto.trim()
            .removePrefix("в ").removePrefix("задачу ").removePrefix("задача ")
            .removePrefix("дело ").removePrefix("пункт ")
            .removePrefix("номер ").removePrefix("под номером ")
            .trim()
            .replace(Regex("\\s+(дело|дела|задачу|задача|задачи|пункт|по списку|из списка)$"), "")
            .trim()
        // «2го», «3ю»
        Regex("^(\\d{1,2})(го|ю|я|е|й)?$").matchEntire(s)?.let { return it.groupValues[1].toInt() }
        val odin = Regex("^(\\d{1,2})$")
        return if (s.matches(odin)) s.toInt()
        else {
            // Порядковое словом: «второе», «третью».
            val slova = s.split(" ")
            val pervoe = slova.firstOrNull() ?: return null
            // With three or more words the phrase is not treated as a number.
            if (slova.size > 2) return null   // «выброси пакеты два» — не номер
            // An ordinal word matches a key it starts with, allowing at most three extra letters
            // after it, so an inflected ending still counts while a longer word sharing the start
            // does not.
            PORYADOK.entries.find { (k, _) -> pervoe.startsWith(k) && pervoe.length <= k.length + 3 }?.value
        }
    }

    fun nayti(b: Baza, chto: String, segodnya: LocalDate): Delo? {
        val s = chto.trim()
        // «это/его/последнюю» — то, к чему обращались только что.
        if (s.matches(Regex("^(последн\\S*|только что\\S*|ее|его|это)( задачу| дело)?$"))) {
            // The last referenced task comes first. If it no longer exists in the base, the last
            // item of the shown list is used instead.
            posledneeId?.let { id -> b.delo(id)?.let { return it } }
            posledniySpisok.lastOrNull()?.let { return b.delo(it) }
            return null
        }
        // «второе» — из показанного списка.
        nomer(s)?.let { n ->
            return posledniySpisok.getOrNull(n - 1)?.let { b.delo(it) }
        }

        // Иначе — по общим основам слов среди дел от недели назад до двух месяцев вперёд.
        val set = naytiOsnovy(s)
        if (set.isEmpty()) return null
        // The search covers tasks from seven days before today to sixty days after it.
        val otSegodnya = segodnya.minusDays(7)
        val na60 = segodnya.plusDays(60)
        // Ranking: most shared stems first, then the shortest text, then the latest date. The
        // epoch day is negated so later dates sort first.
        return b.zaDni(otSegodnya, na60)
            .map { d -> d to (naytiOsnovy(d.tekst) intersect set).size }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Delo, Int>> { it.second }
                .thenBy { it.first.tekst.length }
                .thenBy { kotoraya -> -kotoraya.first.dataKogda(segodnya).toEpochDay() })
            .firstOrNull()?.first
    }

    /** Основы слов для сопоставления: обрезанное окончание. */
    private fun naytiOsnovy(s: String): Set<String> =
        s.lowercase().replace("ё", "е").split(Regex("[^\\p{L}\\d]+"))
            .filter { it.length >= 3 && it !in setOf("задачу", "задача", "дело", "про", "насчет") }
            .map { it.take(5) }
            .toSet()

    /**
     * Unlike naytiOsnovy, service words are kept. The stem is the first five letters, so "молоко"
     * and "молока" both give "молок".
     */
    private fun naytiPrivychkuOsnovy(s: String): Set<String> =
        s.lowercase().replace("ё", "е").split(Regex("[^\\p{L}\\d]+"))
            .filter { it.length >= 3 }     // короткие слова не в счёт
            .map { it.take(5) }
            .toSet()
}
