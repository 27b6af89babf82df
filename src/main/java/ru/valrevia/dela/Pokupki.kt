package ru.valrevia.dela

import android.content.ContentValues
import android.content.Context

/**
 * Список покупок: распознавание команд о покупках и ответы на них. Хранение — в Baza.
 */
object Pokupki {

    // Разделитель покупок: запятые, точки с запятой, «и», «а ещё», «ещё», «плюс», «потом».
    private val RAZDELITEL = Regex(
        """\s*(,|;|\s+и\s+|\s+а ещё\s+|\s+а еще\s+|\s+ещё\s+|\s+еще\s+|\s+плюс\s+|\s+потом\s+)\s*"""
    )

    // «добавь/запиши/внеси в (список) покупок X».
    private val DOBAVIT = Regex(
        """^(добавь|запиши|внеси|занеси|кинь|положи)( мне)? в (список )?покуп\S*\s+(.+)$"""
    )
    // «список покупок X» · «в покупки X».
    private val SPISOK_DVOETOCHIE = Regex(
        """^(список покупок|в покупки|покупки)\s+(.+)$"""
    )
    // «надо/нужно/не забудь/нам надо купить X».
    private val NADO_KUPIT = Regex(
        """^(нужно|надо|нам нужно|нам надо|не забыть|не забудь)?\s*(купить|купи|докупить|докупи)\s+(.+)$"""
    )
    // Вопрос о том, что в списке покупок.
    private val CHTO_KUPIT = Regex(
        """^(что (нужно |надо |нам )?купить|что в покупках|что в списке покупок|""" +
            """список покупок|покупки|прочитай покупки|какие покупки|что надо в магазине)$"""
    )
    // «купил X» · «X куплено» — отметить купленным.
    private val KUPIL = Regex(
        """^(купил|купила|купили|взял|взяла|взяли|отметь купленн\S*)\s+(.+)$"""
    )
    /**
     * The lazy group leaves the last word as the status, so "масло куплено" gives "масло".
     */
    private val KUPLEN = Regex(
        """^(.+?)\s+(куплен|куплено|куплена|куплены|взял|взяла)$"""
    )
    // «Убери из покупок X».
    private val UBRAT = Regex(
        """^(убери|удали|вычеркни|сотри)\s+из (списка )?покуп\S*\s+(.+)$"""
    )
    // «убери купленное» · «очисти список покупок».
    private val OCHISTIT = Regex(
        """^(очисти|удали|убери)\s+(купленное|купленные|всё купленное|все купленное)$"""
            + """|^(очисти|удали) (список )?покупк\S*$"""
    )

    /**
     * Признак времени/даты. Если он есть — «надо купить» это дело со сроком, не покупка.
     */
    private val DEN_ILI_VREMYA = Regex(
        """(^|\s)(сегодня|завтра|послезавтра|утром|вечером|днём|днем|в понедельник|во вторник|""" +
            """в среду|в четверг|в пятницу|в субботу|в воскресенье|на выходных|через|в \d|к \d|""" +
            """\d+ (числа|января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|""" +
            """ноября|декабря)|напомни)(\s|$)"""
    )

    /** Количество/мера/расфасовка. */
    private val MERA = Regex(
        """^(\d+([.,]\d+)?|пол|полкило|литр\S*|л|кило\S*|кг|грамм\S*|гр|г|пачк\S*|бутыл\S*|""" +
            """банк\S*|упаков\S*|штук\S*|шт|десят\S*|пакет\S*|коробк\S*|рулон\S*|буханк\S*|батон\S*|""" +
            """бутылочк\S*)$"""
    )

    // Окончания прилагательных: -ый/-ий/-ой · -ая/-яя · -ое/-ее · -ые/-ие · -ую/-юю · -ого/-его · -ых/-их.
    private val PRILAGATELNOE = Regex(""".{2,}(ый|ий|ой|ая|яя|ое|ее|ые|ие|ую|юю|ого|его|ых|их)$""")

    /** Слова, которые выглядят как прилагательное, но ими не являются. */
    private val NE_PRILAGATELNOE = setOf(
        "мороженое", "пирожное", "печенье", "варенье", "жаркое", "заливное",
        "второе", "первое", "сливочное"
    )

    /** Предлоги: остаются в текущей позиции вместе со словом после них. */
    private val PREDLOG = setOf("для", "без", "с", "со", "на", "из", "в", "от")

    /**
     * Разбирает фразу без запятых по словам: новая позиция открывается словом, если предыдущее
     * не было предлогом, мерой или прилагательным; предлог всегда остаётся в текущей позиции.
     */
    private fun poSlovam(kusok: String): List<String> {
        // Leading whitespace makes split produce an empty first element, and the filter drops it.
        val slova = kusok.split(Regex("""\s+""")).filter { it.isNotBlank() }
        val pozicii = mutableListOf<MutableList<String>>()
        var est = false
        for (slovo in slova) {
            // A word joins the current position when the previous word was a preposition, measure
            // or adjective, or when it is a preposition itself. The first word always opens a
            // position. So "молоко белый хлеб" gives [молоко, белый хлеб], and "2 литра молока"
            // stays as one position.
            val sleduet = pozicii.isNotEmpty() && (est || slovo in PREDLOG)
            if (sleduet) pozicii.last().add(slovo) else pozicii.add(mutableListOf(slovo))
            // This is set after the word is placed, so it decides where the next word goes, not
            // this one.
            est = slovo in PREDLOG || MERA.matches(slovo) ||
                (PRILAGATELNOE.matches(slovo) && slovo !in NE_PRILAGATELNOE)
        }
        return pozicii.map { it.joinToString(" ") }
    }

    /** «молоко, хлеб и соль» → [Молоко, Хлеб, Соль]; фраза без запятых дробится по словам. */
    fun razdelit(s: String): List<String> =
        s.split(RAZDELITEL)
            .map { it.trim(' ', '.', '!', ':').removePrefix("ещё ").removePrefix("еще ") }
            .filter { it.isNotBlank() && it !in setOf("и", "ещё", "еще") }
            .flatMap { if (s.contains(",")) listOf(it) else poSlovam(it) }
            .map { it.replaceFirstChar { c -> c.uppercase() } }

    /** Похожа ли фраза на команду о покупках. */
    fun etoPokupki(t: String): Boolean {
        if (listOf(DOBAVIT, SPISOK_DVOETOCHIE, CHTO_KUPIT, KUPIL, KUPLEN, UBRAT, OCHISTIT)
                .any { it.matches(t) }) return true
        // «надо купить» — только если во фразе нет времени.
        if (NADO_KUPIT.matches(t) && !DEN_ILI_VREMYA.containsMatchIn(t)) return true
        return false
    }


    /** Некупленные позиции списка одной фразой. */
    fun prochitat(b: Baza): String {
        val ostalos = b.pokupki().filter { !it.kupleno }
        return if (ostalos.isEmpty()) "В списке покупок пусто." else
            "В покупках ${ostalos.size}: ${ostalos.joinToString(", ") { it.tekst.lowercase() }}."
    }

    /**
     * Только покупки. null — фраза не про покупки.
     */
    fun ponyat(c: Context, b: Baza, t: String, tz: String = t, komu: Prostranstvo.Komu? = null): Plan? {
        // A bare "покупки" or "список покупок" is a request to read the list. The add patterns
        // need text after these words, so they never take it.
        if (CHTO_KUPIT.matchEntire(t) != null) {
            return Plan(prochitat(b), true)
        }

        val ochistit = OCHISTIT.matchEntire(t)
        if (ochistit != null) {
            // Group 3 only takes part in the "очисти список покупок" alternative. For "убери
            // купленное" it is an empty string, so an empty group means only bought items are
            // removed.
            val vsyo = ochistit.groupValues[3].isNotEmpty()
            val slovo = if (vsyo) "Очистить весь список покупок" else "Убрать купленное"
            // Удаление — только при исполнении плана.
            return Plan(slovo, vypolnit = {
                val n = if (vsyo) {
                    val vse = b.pokupki()
                    // The count comes from the list read before deletion.
                    vse.forEach { p: Pokupka -> b.udalitPokupku(p.id) }
                    vse.size
                } else b.ubratKuplennye()
                Otvet(if (n == 0) "Убирать нечего." else "Убрала: $n.", true)
            }, dlyaZakona = !vsyo)
        }

        // Названное ищется в списке по точному совпадению или по началу текста.
        val ubrat = UBRAT.matchEntire(tz)
        if (ubrat != null) {
            val iskat = razdelit(ubrat.groupValues[3])
            val spisok = b.pokupki()
            // Each name takes the first entry that equals it or starts with it, ignoring case.
            val nashli = iskat.mapNotNull { ish -> spisok.firstOrNull {
                it.tekst.equals(ish, ignoreCase = true) ||
                    it.tekst.lowercase().startsWith(ish.lowercase())
            } }
            // When nothing is found, the plan only reports this and has no action.
            if (nashli.isEmpty()) {
                return Plan(
                    "В покупках нет: " + iskat.joinToString(", ") { it.lowercase() } + ".", true
                )
            }
            val slovo = "Убрать из покупок: " + nashli.joinToString(", ") { it.tekst.lowercase() }
            return Plan(slovo, vypolnit = {
                nashli.forEach { b.udalitPokupku(it.id) }
                // Откат возвращает убранное в список таким, каким оно было.
                Komandy.otkat = {
                    nashli.forEach { p -> b.writableDatabase.insert("pokupki", null, ContentValues().apply {
                        put("tekst", p.tekst); put("kupleno", if (p.kupleno) 1 else 0); put("sozdano", System.currentTimeMillis())
                        put("avtor", p.avtor); put("avtor_id", p.avtorId); put("dlya_id", p.dlyaId); put("vidimost", p.vidimost)
                    }) }
                    "Вернула в покупки."
                }
                Otvet("Убрала из покупок: " + nashli.joinToString(", ") { it.tekst.lowercase() } + ".", true)
            }, dlyaZakona = true)
        }

        // «купил молоко, хлеб» · «масло куплено» — позиции остаются в списке с отметкой.
        val chast: String? = KUPIL.matchEntire(tz)?.groupValues?.get(2)
            ?: KUPLEN.matchEntire(tz)?.groupValues?.get(1)
        if (chast != null) {
            var vse = b.pokupki().filter { !it.kupleno }
            // "все" or "весь список" marks every unbought entry.
            if (!chast.matches(Regex("^(все|всё|всё сразу|весь список)$"))) {
                // Только названное: по точному совпадению или по первым четырём буквам.
                val nekupleno = vse
                // One entry is picked per named piece: an exact match if there is one, else the
                // first four letters. So "молочка" finds "Молоко" through "моло".
                vse = razdelit(chast).mapNotNull { ch ->
                    nekupleno.firstOrNull { p -> p.tekst.equals(ch, true) }
                        ?: nekupleno.firstOrNull { p -> p.tekst.lowercase().startsWith(ch.lowercase().take(4)) }
                }
            }
            // If nothing unbought matches, null is returned, so the phrase is not handled as a
            // purchase.
            if (vse.isEmpty()) return null
            val slovo = "Отметить купленным: " + vse.joinToString(", ") { it.tekst.lowercase() }
            return Plan(slovo, vypolnit = {
                vse.forEach { p -> b.kupleno(p.id) }
                // Откат снимает отметку о покупке.
                Komandy.otkat = {
                    vse.forEach { p -> b.kupleno(p.id, false) }
                    "Вернула в покупки."
                }
                val ostalos = b.pokupki().count { !it.kupleno }
                Otvet("Отметила. " + if (ostalos == 0) "Всё куплено!" else "Осталось купить: $ostalos.", true)
            }, dlyaZakona = true)
        }

        val kusok: String? = DOBAVIT.matchEntire(tz)?.groupValues?.get(4)
            ?: SPISOK_DVOETOCHIE.matchEntire(tz)?.groupValues?.get(2)
            ?: NADO_KUPIT.matchEntire(tz)?.let { m ->
                // Только если это про покупку, а не про дело со сроком.
                if (DEN_ILI_VREMYA.containsMatchIn(t)) null else m.groupValues[3]
            }
        if (kusok != null) {
            val naiti = razdelit(kusok)
            // The split can leave nothing, for example a body of only "и" or "ещё", and then the
            // phrase is not taken.
            if (naiti.isEmpty()) return null
            val slovo = "Добавить в покупки: " + naiti.joinToString(", ") { it.lowercase() }
            return Plan(slovo, vypolnit = {
                val vstali = b.dobavitPokupki(naiti, Prostranstvo.avtor(c),
                    komu?.dlya, komu?.vidimost)
                // Откат убирает ровно добавленное, если оно ещё не куплено.
                Komandy.otkat = {
                    // Only entries still unbought are removed, so anything already marked as
                    // bought stays.
                    b.pokupki().filter { it.tekst in vstali && !it.kupleno }
                        .forEach { b.udalitPokupku(it.id) }
                    "Убрала из покупок."
                }
                Vidzhety.obnovit(c)
                val adresat = komu?.dlyaKogo?.let { " для $it" }.orEmpty()
                Otvet(
                    if (vstali.isEmpty()) "Это уже есть в покупках."
                    else "Добавила в покупки$adresat: " + vstali.joinToString(", ") { it.lowercase() } + ".",
                    true
                )
            }, dlyaZakona = true)
        }
        return null
    }
}
