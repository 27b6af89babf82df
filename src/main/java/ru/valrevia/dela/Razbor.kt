/*
 * Parses a Russian dictated phrase into a list of Zapis records. razobrat splits the phrase on
 * connectives, and odna handles each part. In odna, podgotovit rewrites spoken forms and
 * chislaVCifry turns number words into digits. A fixed sequence of regexes then finds a repeat, an
 * amount, a date, a weekday, lead times, a part of day and a clock time, converts each to a value
 * and cuts it out of the working text. Whatever text is left becomes the title, so the order of
 * the steps decides which pattern sees which words.
 */
package ru.valrevia.dela

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

/**
 * Разбор диктовки (русский) в записи: дела и траты.
 * Даты, дни недели, время, повторы, напоминания заранее, суммы.
 */
object Razbor {

    /**
     * Shared mutable hours read by odna only when a part of day is named without a clock time, so
     * replacing it changes every later parse.
     */
    var chasy: ChasyDnya = ChasyDnya()

    // ---- словари (живой разговорный русский) -------------------------------

    // Часы в родительном падеже: «полпервого» = 12:30, «полпятого» = 4:30.
    private val CHAS_RODIT = listOf(
        "первого" to 1, "второго" to 2, "третьего" to 3, "четвертого" to 4, "четвёртого" to 4,
        "пятого" to 5, "шестого" to 6, "седьмого" to 7, "восьмого" to 8, "девятого" to 9,
        "десятого" to 10, "одиннадцатого" to 11, "двенадцатого" to 12,
    )

    // «без N минут 5» — словесные и цифровые хвосты
    private val BEZ_MINUT = listOf(
        "двадцати пяти" to 25, "пятнадцати" to 15, "четверти" to 15, "двадцати" to 20,
        "десяти" to 10, "пяти" to 5, "25" to 25, "20" to 20, "15" to 15, "10" to 10, "5" to 5,
    )

    /**
     * Rank 1 in chislaVCifry; DESYATKI below is rank 2, including the teens 10 to 19, and SOTNI is
     * rank 3.
     */
    private val EDINICY = mapOf(
        "ноль" to 0, "один" to 1, "одна" to 1, "одну" to 1, "два" to 2, "две" to 2,
        "три" to 3, "четыре" to 4, "пять" to 5, "шесть" to 6, "семь" to 7, "восемь" to 8, "девять" to 9,
    )
    private val DESYATKI = mapOf(
        "десять" to 10, "одиннадцать" to 11, "двенадцать" to 12, "тринадцать" to 13,
        "четырнадцать" to 14, "пятнадцать" to 15, "шестнадцать" to 16, "семнадцать" to 17,
        "восемнадцать" to 18, "девятнадцать" to 19, "двадцать" to 20, "тридцать" to 30,
        "сорок" to 40, "пятьдесят" to 50, "шестьдесят" to 60, "семьдесят" to 70,
        "восемьдесят" to 80, "девяносто" to 90,
    )
    private val SOTNI = mapOf(
        "сто" to 100, "двести" to 200, "триста" to 300, "четыреста" to 400, "пятьсот" to 500,
        "шестьсот" to 600, "семьсот" to 700, "восемьсот" to 800, "девятьсот" to 900,
    )

    /**
     * poryadkovoe needs the whole word to be a root plus one ending from OKONCHANIYA, so
     * «пятнадцатого» never matches the shorter root «пят».
     */
    private val PORYADKOVYE = listOf(
        "одиннадцат" to 11, "двенадцат" to 12, "тринадцат" to 13, "четырнадцат" to 14,
        "пятнадцат" to 15, "шестнадцат" to 16, "семнадцат" to 17, "восемнадцат" to 18,
        "девятнадцат" to 19, "двадцат" to 20, "тридцат" to 30, "перв" to 1, "втор" to 2,
        "трет" to 3, "четвёрт" to 4, "четверт" to 4, "пят" to 5, "шест" to 6, "седьм" to 7,
        "восьм" to 8, "девят" to 9, "десят" to 10,
    )

    /**
     * The endings «ьего» and «ьему» exist for forms built on «трет», such as «третьего».
     */
    private val OKONCHANIYA = listOf("ого", "ое", "ый", "ий", "ье", "ья", "ьего", "ьему", "ему", "ом", "ая", "ую", "ой")

    /**
     * Roots are matched with up to two more letters, so «среду», «пятницу» and «воскресенье» all
     * hit.
     */
    private val DNI_NEDELI = listOf(
        "понедельник" to DayOfWeek.MONDAY, "вторник" to DayOfWeek.TUESDAY,
        "сред" to DayOfWeek.WEDNESDAY, "четверг" to DayOfWeek.THURSDAY,
        "пятниц" to DayOfWeek.FRIDAY, "суббот" to DayOfWeek.SATURDAY,
        "воскресень" to DayOfWeek.SUNDAY,
    )

    /**
     * The index plus one is the month number; odna gets it with indexOf.
     */
    private val MESYACY_POLNO = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )

    // Категории трат: название → корни слов, по которым она узнаётся.
    private val KATEGORII = listOf(
        "Еда" to listOf("кофе", "кафе", "ресторан", "обед", "ужин", "завтрак", "еда", "продукт",
            "магазин", "пятерочк", "магнит", "перекрест", "доставк", "пицц", "шаурм", "вкусно"),
        "Транспорт" to listOf("такси", "бензин", "заправк", "метро", "автобус", "проезд", "парковк", "каршеринг", "электричк"),
        "Здоровье" to listOf("аптек", "лекарств", "врач", "анализ", "стоматолог"),
        "Дом" to listOf("аренд", "квартир", "коммунал", "свет", "газ", "ремонт"),
        "Связь" to listOf("телефон", "связь", "интернет", "мобильн"),
        "Одежда" to listOf("одежд", "обув", "куртк", "джинс"),
        "Дети" to listOf("садик", "школ", "кружок", "игрушк"),
        "Развлечения" to listOf("кино", "игр", "подписк", "театр", "концерт", "бар"),
    )

    // ---- подготовка текста --------------------------------------------------

    fun podgotovit(s: String): String {
        // The outer spaces let every pattern require whitespace on both sides. A comma between
        // digits stays: it is a decimal comma, «250,50».
        var t = " " + s.lowercase().replace(Regex("(?<!\\d),|,(?!\\d)"), " ") + " "
        // убираем обращение к помощнику в начале
        t = t.replace(Regex("^\\s*(дигси|дикси|диги|digsy|digsi)\\s"), " ")
        // «поставь мне дело», «запиши задачу», «добавь напоминание» — служебные слова
        t = t.replace(Regex("\\s(поставь|запиши|добавь|создай|сделай)(?: мне)? (дело|задачу|напоминание)\\s"), " ")
        // «напомни мне ...» / «запиши ...» — короткие формы, мешают найти дату и время
        t = t.replace(Regex("^\\s*(напомни(?:ть)?(?: мне)?|запиши|запомни|добавь|поставь|создай)(?: дело| задачу| напоминание)?(?: что| чтобы)?(?: надо| нужно)?\\s"), " ")
        // «полпервого», «полтретьего» → «в 12:30», «в 2:30»
        for ((slovo, n) in CHAS_RODIT) {
            // A genitive hour names the next hour: «полпятого» has n = 5 and gives 4:30, and
            // «полпервого» has n = 1 and gives 12:30.
            val kakBylo = if (n == 1) 12 else n - 1
            // The preposition «в» is put back so the clock-time pattern in odna accepts the
            // result.
            t = t.replace(Regex("\\s(?:в )?(?:пол ?|половине )$slovo\\s"), " в $kakBylo:30 ")
        }
        // «ноль ноль» → 00, «ноль пять» и прочие → 05
        t = t.replace(Regex("\\s(ноль|нол)\\s(ноль|нол|но)(?=\\s)"), " 00 ")
        // «ноль пять» becomes « 05 »; chislaVCifry later passes such digit strings through
        // unchanged.
        t = t.replace(Regex("\\s(ноль|нол)\\s(один|одна|два|две|три|четыре|пять|шесть|семь|восемь|девять)(?=\\s)")) { m ->
            val cifry = mapOf(
                "один" to 1, "одна" to 1, "два" to 2, "две" to 2, "три" to 3, "четыре" to 4,
                "пять" to 5, "шесть" to 6, "семь" to 7, "восемь" to 8, "девять" to 9
            )
            " 0${cifry[m.groupValues[2]]} "
        }
        // «всем»/«всеми» → «в семь»
        t = t.replace(Regex("\\sвсем[и]?(?=\\s)"), " в семь ")
        // «назавтра» — одно слово
        t = t.replace(Regex("\\sназавтра(?=\\s)"), " на завтра ")
        // убираем «задачу»/«напоминание»/«напоминалку» — служебные, мешают разбору
        t = t.replace(Regex("\\s(задачу|задача|напоминание|напоминалку)(?=\\s)"), " ")
        // «полчаса» / «пару» / «несколько» — устойчивые сокращения
        t = t.replace(Regex("\\sполчаса\\s"), " 30 минут ")
        // «пару» and «пары» become 2, so «через пару дней» reaches the numeric date patterns.
        t = t.replace(Regex("\\sпар[уыа]\\s"), " 2 ")
        t = t.replace(Regex("\\sнесколько\\s"), " 3 ")
        // The padding is trimmed here; odna adds it back after chislaVCifry.
        return t.trim()
    }

    /**
     * Returns the value of the first root whose root-plus-ending equals the word, or null when
     * none does.
     */
    private fun poryadkovoe(slovo: String): Int? {
        for ((koren, n) in PORYADKOVYE) {
            if (slovo.startsWith(koren)) {
                for (okonch in OKONCHANIYA) {
                    if (slovo == koren + okonch) return n
                }
            }
        }
        return null
    }

    /** Складывает подряд идущие числительные в цифры: «двести пятьдесят четыре» → «254». */
    fun chislaVCifry(tekst: String): String {
        // Words of strictly falling rank add up into one number. A word of equal or higher rank
        // flushes the number and starts a new one. «двести пятьдесят четыре» goes 200, 250, 254,
        // while «пять шесть» gives «5 6».
        val vyhod = ArrayList<String>()
        var vsego = 0      // тысячи
        var meloch = 0     // число до тысяч
        // 9 sits above every rank, but it is only compared once a number has started.
        var predid = 9     // ранг прошлого числительного (тысяча=4 … единица=1)
        var nachato = false  // число начато

        // Emits the pending number with an optional suffix and resets. It emits nothing when no
        // number has started.
        fun nachat(suffix: String = "") {
            if (nachato) vyhod.add("${vsego + meloch}$suffix")
            vsego = 0; meloch = 0; predid = 9; nachato = false
        }

        val slova = tekst.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        var rang = 0
        for (sy in slova) {
            // Punctuation is trimmed from every word, and the trimmed form is what reaches the
            // output, so «хлеб,» comes out as «хлеб».
            val chisto = sy.trim(',', '.', '!', '?')
            val prost = chisto.replace("ё", "е")
            val ed = EDINICY[prost]; val des = DESYATKI[prost]; val soty = SOTNI[prost]
            when {
                soty != null -> rang = 3
                des != null -> rang = 2
                ed != null -> rang = 1
            }
            if (rang > 0) {
                // rang is above zero only when one of the three lookups hit, so ed is set whenever
                // soty and des are null.
                val znach = soty ?: des ?: ed!!
                if (nachato) {
                    if (rang < predid) {
                        // после «десять»…«девятнадцать» единицы начинают новое число
                        if (predid == 2 && meloch % 100 in 10..19) nachat()
                    } else {
                        nachat()
                    }
                }
                meloch += znach
                predid = rang
                nachato = true
                rang = 0
                continue
            }
            // «тысяча двести» = 1200
            if (prost.startsWith("тысяч")) {
                // «тысяча» alone adds 1000, and «две тысячи» adds 2 × 1000. predid = 4 lets a
                // following «двести» continue the same number, giving 2200.
                vsego += (if (nachato) meloch else 1) * 1000
                meloch = 0; predid = 4; nachato = true; rang = 0
                continue
            }
            rang = 0
            val por = poryadkovoe(prost)
            if (por != null) {
                // «двадцать пятого» = 25-го: круглые десятки плюс порядковое единиц
                if (nachato && meloch % 10 == 0 && meloch in 20..30 && por < 10) {
                    meloch += por
                    nachat("го")
                    continue
                }
                // A lone ordinal first flushes any pending cardinal, then emits itself with the
                // suffix «го».
                nachat()
                meloch = por; nachato = true
                nachat("го")  // «двадцатого февраля» = 20го февраля
                continue
            }
            // Any other word ends the current number and is copied through.
            nachat()
            vyhod.add(chisto)
        }
        // Flushes a number that ends the text.
        nachat()
        return vyhod.joinToString(" ")
    }

    /**
     * Categories are tried in list order, and the first one with a root that prefixes any word
     * wins. «игрушки» gives «Дети», not «Развлечения». Text that matches nothing, including empty
     * text, gives «Прочее».
     */
    fun kategoriya(tekst: String): String {
        val slova = tekst.lowercase().split(Regex("\\s+"))
        for ((kat, korni) in KATEGORII) {
            for (sy in slova) {
                for (k in korni) {
                    if (sy.startsWith(k)) return kat
                }
            }
        }
        return "Прочее"
    }

    // ---- главный разбор -----------------------------------------------------

    /** Режет фразу на части и распознаёт каждую. Возвращает несколько записей. */
    fun razobrat(fraza: String, seychas: LocalDateTime = LocalDateTime.now(), sTratami: Boolean = false): List<Zapis> {
        // Empty parts are dropped, so a blank phrase yields an empty list.
        // «и ещё за 10 минут» is one more lead time of the same task, not a new part.
        val razdelitel = Regex("\\s+(?:и ещё|и еще|а также)\\s+(?!(?:напомни\\S* )?за (?:\\d+ )?(?:минут|час|день|дня|дней|сутки|недел))|,?\\s+(?:а )?потом\\s+|\\s+затем\\s+|;")
        // «купить хлеб, а потом позвонить» splits into two parts, and «;» also splits.
        val chasti = fraza.lowercase().split(razdelitel)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Every part uses the same seychas, so relative dates in all parts agree.
        return chasti.map { odna(it, seychas, sTratami) }
    }

    private fun odna(fraza: String, seychas: LocalDateTime, sTratami: Boolean): Zapis {
        // исходная реплика с заглавной буквы
        val pusto = fraza.trim().replaceFirstChar { it.uppercase() }
        val t0 = podgotovit(fraza)
        // The padding lets every pattern demand whitespace on both sides, even at the ends of the
        // text.
        var t = " " + chislaVCifry(t0) + " "

        // снимает первое совпадение из текста
        fun snyat(re: Regex): Boolean {
            val m = re.find(t) ?: return false
            // One space replaces the cut match, so the words around it stay apart and still have
            // the boundary the next pattern needs.
            t = t.replaceRange(m.range, " ")
            return true
        }

        // снимает первое совпадение из текста и отдаёт его
        fun ubrat(re: Regex): MatchResult? {
            val m = re.find(t) ?: return null
            t = t.replaceRange(m.range, " ")
            return m
        }

        val segodnya = seychas.toLocalDate()

        // «через час/минуту/день/неделю/месяц» → «через 1 час»
        t = t.replace(Regex("\\sчерез (час|минуту|день|неделю|месяц)\\s")) { " через 1 ${it.groupValues[1]} " }

        // «без N M» → «в (M-1):(60-N)»
        for ((bez, mm) in BEZ_MINUT) {
            // «без четверти 5» gives h = (5 − 1 + 24) % 24 = 4 and minutes 60 − 15, so the text
            // becomes «в 4:45». For hour 1 the hour wraps to 0.
            t = t.replace(Regex("\\s(в |к )?без $bez (\\d{1,2})\\s")) { m ->
                val h = (m.groupValues[2].toInt() - 1 + 24) % 24
                " в $h:%02d ".format(60 - mm)
            }
        }

        // --- повторы ---
        var povtor = Povtor.NET
        // Set when «кажд…» names no period; the period is chosen later from what was parsed.
        var estPovtor = 0
        // snyat runs in order and the when stops at the first success, so only one repeat phrase
        // is cut.
        when {
            snyat(Regex("\\s(каждый день|ежедневно|каждое утро|каждый вечер)\\s")) -> povtor = Povtor.DEN
            snyat(Regex("\\s(по будням|каждый будний день|в будни)\\s")) -> povtor = Povtor.BUDNI
            snyat(Regex("\\s(каждую неделю|еженедельно|раз в неделю)\\s")) -> povtor = Povtor.NEDELYA
            snyat(Regex("\\s(каждый месяц|ежемесячно|раз в месяц)\\s")) -> povtor = Povtor.MESYAC
            // «каждую среду» lands here; the weekday found later turns it into a weekly repeat.
            snyat(Regex("\\sкажд\\S*\\s")) -> estPovtor = 1
        }

        // --- цифры и суммы ---
        val summa = Regex("\\s(\\d+(?:[.,]\\d+)?)\\s*(руб\\S*|р|₽)?\\s").find(t)
        // Any date word, «в» before a digit, or weekday blocks the amount from being taken as
        // spending.
        val bylKonkretnayaData = t.contains(Regex("\\s(сегодня|завтра|послезавтра|через|в \\d|\\d+го|\\d+ числа)\\s")) ||
            DNI_NEDELI.any { t.contains(Regex("\\s${it.first}[а-я]{0,2}\\s")) }
        if (sTratami && summa != null && !bylKonkretnayaData) {
            // трата — только если не названы дата или день недели
            val znachenie = summa.groupValues[1].replace(',', '.').toDouble()
            // «потратил 300 на такси» leaves «такси» as the name after the verbs and «на» are
            // removed, and kategoriya gives «Транспорт».
            val ostatok = t.replace(summa.value, " ")
            val ochistka = ostatok.replace(Regex("\\s(потратил\\S*|купил\\S*|заплатил\\S*|на)(?=\\s)"), " ")
            val nazvanie = ochistka.replace(Regex("\\s+"), " ").trim().ifEmpty { "трата" }
            return Zapis.T(znachenie, kategoriya(nazvanie), nazvanie)
        }

        // --- дата ---
        var data = segodnya
        // «сегодня» is only cut; the date stays today.
        when {
            ubrat(Regex("\\s(на )?послезавтра\\s")) != null -> data = segodnya.plusDays(2)
            ubrat(Regex("\\s(на )?завтра\\s")) != null -> data = segodnya.plusDays(1)
            else -> ubrat(Regex("\\s(на )?сегодня\\s"))
        }
        // TemporalAdjusters.next is strictly after today, so on a Monday this gives the Monday a
        // week later.
        if (ubrat(Regex("\\s(на )?следующ\\S* неделе\\s")) != null)
            data = segodnya.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        ubrat(Regex("\\s(на )?(этой|этой же) неделе\\s"))
        // «после выходных» → следующий понедельник
        if (ubrat(Regex("\\s(после|через) выходных\\s")) != null)
            data = segodnya.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        // «на выходных» → ближайшая суббота, а в выходной — сегодня
        if (ubrat(Regex("\\sна выходных\\s")) != null) {
            // On a Wednesday this is the Saturday three days on; on a weekend it is today.
            data = if (segodnya.dayOfWeek == DayOfWeek.SATURDAY || segodnya.dayOfWeek == DayOfWeek.SUNDAY) segodnya
                   else segodnya.with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
        }
        // «через 3 месяца»
        ubrat(Regex("\\sчерез (\\d+) месяц\\S*\\s"))?.let {
            // Each later date step overwrites data. plusMonths clamps to the month end, so 31
            // January plus 1 gives the last day of February.
            data = segodnya.plusMonths(it.groupValues[1].toLong())
        }
        // «через 2 дня/недели»
        ubrat(Regex("\\sчерез (\\d+) (дн\\S*|день|недел\\S*)\\s"))?.let {
            val n = it.groupValues[1].toLong()
            data = if (it.groupValues[2].startsWith("недел")) segodnya.plusWeeks(n) else segodnya.plusDays(n)
        }

        // день недели
        var bylDenNedeli = false
        // Only the first weekday found, in list order, is used.
        for ((slovo, dow) in DNI_NEDELI) {
            // Only a weekday's own endings follow the root, so «средство» is not Wednesday.
            val re = "\\s(в |во |на |к )?(следующ\\S* |эт\\S* |ближайш\\S* )?$slovo[а-я]{0,2}\\s"
            if (ubrat(Regex(re)) != null) {
                // && binds tighter than ||. A one-off «в пятницу» said on a Friday gives the next
                // Friday, while a repeating one said on a Friday gives today.
                data = if (estPovtor == 0 && povtor == Povtor.NET || segodnya.dayOfWeek != dow) segodnya.with(TemporalAdjusters.next(dow))
                       else segodnya
                bylDenNedeli = true
                break
            }
        }

        // 21го июня / 21 мая
        var bylaDataMesyaca = false
        // Group 2 is the day and group 4 the month name. regexChislaKrotko has no month group, so
        // it requires «го», «е» or «числа».
        val regexMesyaca = Regex("\\s(на )?(\\d{1,2})(го(?: числа| число)?| е(?: числа| число)?| числа| число)?\\s(${MESYACY_POLNO.joinToString("|")})\\s")
        val regexChislaKrotko = Regex("\\s(на )?(\\d{1,2})(го(?: числа| число)?| е(?: числа| число)?| числа| число)\\s")
        // «14.06» / «08.12.27»
        val mTochka = ubrat(Regex("(?<!\\sв|\\sк|\\sс|\\sдо|\\sпосле)\\s(на )?(\\d{1,2})\\.(0?[1-9]|1[0-2])(?:\\.(\\d{2,4}))?\\s"))
        if (mTochka != null) {
            val yRaw = mTochka.groupValues[4]
            // A two-digit year means 2000 plus that year.
            val y = if (yRaw.isEmpty()) null else if (yRaw.length == 2) 2000 + yRaw.toInt() else yRaw.toInt()
            // An impossible date such as 31.02 gives null, yet its text has already been cut.
            var cd = runCatching { LocalDate.of(y ?: segodnya.year, mTochka.groupValues[3].toInt(), mTochka.groupValues[2].toInt()) }.getOrNull()
            // Without a year, a date already past moves a year ahead: «14.06» said on 20 June
            // gives 14 June of next year.
            if (cd != null && y == null && cd.isBefore(segodnya)) cd = cd.plusYears(1)
            if (cd != null) { data = cd; bylaDataMesyaca = true }
        }

        // A day with a month name or suffix overrides a dotted date found above.
        val mChislo = ubrat(regexMesyaca) ?: ubrat(regexChislaKrotko)
        if (mChislo != null) {
            val d = mChislo.groupValues[2].toInt()
            // regexChislaKrotko has no group 4, so getOrElse yields «» and the index is −1.
            val m = MESYACY_POLNO.indexOf(mChislo.groupValues.getOrElse(4) { "" })
            if (d in 1..31) {
                var cd = if (m >= 0) runCatching { LocalDate.of(segodnya.year, m + 1, d) }.getOrNull() else runCatching { segodnya.withDayOfMonth(d) }.getOrNull()
                // Without a month, a day already past moves to next month: «5го» said on the 20th
                // gives the 5th of next month.
                if (cd != null && cd.isBefore(segodnya)) cd = if (m >= 0) cd.plusYears(1) else cd.plusMonths(1)
                if (cd != null) data = cd
                // The flag is set for any day in 1..31, even when the date was impossible.
                bylaDataMesyaca = true
            }
        }

        // --- напоминания заранее, в минутах ---
        val napominaniya = mutableListOf<Int>()
        val regexNapominaniya = Regex("\\s(и |и еще |и ещё |еще |ещё |а также )?(напомни\\S* |предупреди\\S* )?(мне )?(и )?за (\\d+ )?(минут\\S*|час\\S*|день|дня|дней|сутки|недел\\S*)( до\\S*)?\\s")
        while (true) {
            val n = ubrat(regexNapominaniya) ?: break
            // With no number the count is 1: «за час» gives 60 and «за 2 дня» gives 2880.
            val k = n.groupValues[5].trim().ifEmpty { "1" }.toInt()
            val ed = n.groupValues[6]
            napominaniya += k * (
                if (ed.startsWith("минут")) 1
                else if (ed.startsWith("час")) 60
                else if (ed.startsWith("недел")) 10080
                else 1440
            )
            // Re-pads the text so the next search still has boundary spaces. Each pass cuts one
            // match, so the loop ends.
            t = " " + t.trim() + " "
        }
        // Zero leads are dropped and duplicates merged, largest first; the first becomes the
        // single lead passed to Zapis.D beside the full list.
        val zaranee = napominaniya.filter { it > 0 }.distinct().sortedDescending()

        // --- части дня и время ---
        val chastiDnya = listOf(
            "после обеда" to "posle", "до обеда" to "do", "в обед" to "obed",
            "с утра" to "utro", "утром" to "utro", "днём" to "den", "днем" to "den",
            "вечером" to "vecher", "ночью" to "noch", "в полдень" to "polden"
        )
        var chastDnyaSlovo: String? = null
        // Only the first matching phrase is taken and cut.
        for ((фраза, слово) in chastiDnya) {
            if (ubrat(Regex("\\s(сегодня |завтра )?$фраза\\s")) != null) {
                chastDnyaSlovo = слово
                break
            }
        }

        var vremya: String? = null
        var veroyatnoPm = false

        // «через 5 часов/минут» — дата и время от текущего момента
        ubrat(Regex("\\sчерез (\\d+) (час\\S*|минут\\S*)\\s"))?.let { m ->
            val k = m.groupValues[1].toLong()
            // «через 5 часов» at 22:00 gives 03:00, and the date moves to the next day.
            val kogda = if (m.groupValues[2].startsWith("час")) seychas.plusHours(k) else seychas.plusMinutes(k)
            data = kogda.toLocalDate()
            vremya = "%02d:%02d".format(kogda.hour, kogda.minute)
        }

        // время «в N[:MM]» / «к N» / «на N» + необязательная часть дня; «на N» с единицей после — не время
        if (vremya == null) {
            // The minutes may follow «:», a comma or a space, so «в 7 30» and «в 7,30» both give
            // 7:30.
            val reVremya = Regex("\\s(в |к |на )?(\\d{1,2})(?:[:, ](\\d{2}))?(?: час\\S*)?(?: (утра|дня|вечера|ночи))?(?=\\s)")
            for (m in reVremya.findAll(t)) {
                var h = m.groupValues[2].toInt()
                val mm = m.groupValues[3].ifEmpty { "0" }.toInt()
                val chastSlovo = m.groupValues[4]
                val estPredlog = m.groupValues[1].isNotEmpty()

                // «на 2 часа» — длительность, не время
                if (m.groupValues[1] == "на " && m.value.contains(" час")) continue
                if (m.groupValues[1] == "на ") {
                    // The words after the number decide whether «на N» is a quantity.
                    val posle = t.substring(m.range.last + 1)
                    if (Regex("^\\s(час|минут|дн|день|недел|месяц|числ|раз|чел|руб|штук|литр|кг)").containsMatchIn(posle)) continue
                }

                // A bare number with no preposition, minutes or part-of-day word, as in «купить 3
                // банана», is not a time.
                if (!estPredlog && chastSlovo.isEmpty() && m.groupValues[3].isEmpty()) continue
                // «в 25» is out of range and is skipped.
                if (h !in 0..23 || mm !in 0..59) continue

                // 12-часовик: без явной части дня «в 3» — после полудня
                if (chastSlovo == "вечера" || chastSlovo == "дня") {
                    // «в 7 вечера» gives 19:00; «в 12 ночи» and «в 12 утра» below give 00:00.
                    if (h < 12) h += 12
                    veroyatnoPm = false
                } else if (chastSlovo == "ночи" || chastDnyaSlovo == "noch") {
                    if (h == 12) h = 0
                    veroyatnoPm = false
                } else if (chastSlovo == "утра") {
                    if (h == 12) h = 0
                    veroyatnoPm = false
                } else if (chastDnyaSlovo in listOf("vecher", "posle", "obed", "den")) {
                    if (h < 12) h += 12
                    veroyatnoPm = false
                } else if (chastDnyaSlovo == "utro" || chastDnyaSlovo == "do") {
                    veroyatnoPm = false
                } else {
                    // без части дня: «в 5» = 17, «в 7» остаётся 07, но под вопросом
                    if (h in 1..6) { h += 12; veroyatnoPm = true } else veroyatnoPm = (h == 7)
                }
                vremya = "%02d:%02d".format(h, mm)
                // Only the first accepted match is cut, and its hour and minute are the ones used.
                t = t.replaceRange(m.range, " ")
                break
            }
        }
        if (vremya == null && chastDnyaSlovo != null) {
            // «до обеда» is fixed at 11, and «в полдень» falls to the else branch with 12.
            val ch = when (chastDnyaSlovo) {
                "utro" -> chasy.utro
                "obed" -> chasy.obed
                "den" -> chasy.obed
                "posle" -> chasy.posleObeda
                "vecher" -> chasy.vecher
                "noch" -> chasy.noch
                "do" -> 11
                else -> 12
            }
            vremya = "%02d:00".format(ch)
        }

        // --- если «каждый» не назвал период: по факту что-то разобрано ---
        if (estPovtor != 0) {
            // «каждую среду» gives NEDELYA, «каждое 5го» gives MESYAC, and a bare «каждый» gives
            // DEN.
            povtor = when {
                bylDenNedeli -> Povtor.NEDELYA
                bylaDataMesyaca -> Povtor.MESYAC
                else -> Povtor.DEN
            }
        }
        // A weekday repeat whose date falls on Saturday or Sunday starts on the next Monday
        // instead.
        if (povtor == Povtor.BUDNI && (data.dayOfWeek == DayOfWeek.SATURDAY || data.dayOfWeek == DayOfWeek.SUNDAY)) {
            data = data.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        }

        // The text left after every cut is the title, and «Дело» is used when nothing is left.
        var tekstDela = t.replace(Regex("\\s+"), " ").trim()
        if (tekstDela.isNotEmpty()) tekstDela = tekstDela.replaceFirstChar { it.uppercase() }
        if (tekstDela.isEmpty()) tekstDela = "Дело"

        // zaranee.firstOrNull() is the largest lead, or null when no lead was named.
        return Zapis.D(tekstDela, data, vremya, povtor, zaranee.firstOrNull(), veroyatnoPm, pusto, zaranee)
    }
}
