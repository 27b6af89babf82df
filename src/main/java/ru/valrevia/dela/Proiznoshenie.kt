package ru.valrevia.dela

/** Готовит текст к синтезу речи: переводит в произносимый вид числительные, рубли, даты, время, порядковые. */
object Proiznoshenie {

    enum class Padezh { IM, ROD, DAT }

    private val OSNOVY = listOf("", "перв", "втор", "трет", "четвёрт", "пят", "шест", "седьм",
        "восьм", "девят", "десят", "одиннадцат", "двенадцат", "тринадцат", "четырнадцат",
        "пятнадцат", "шестнадцат", "семнадцат", "восемнадцат", "девятнадцат", "двадцат")
    private const val MESYACY = "января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|ноября|декабря"
    // «к 5 февраля» → дательный; без предлога — именительный; с остальными предлогами — родительный
    private val DATA = Regex(
        "(?i)(?<![\\p{L}\\d])(?:(до|с|со|после|от|около|кроме|к|ко)\\s+)?(\\d{1,2})\\s+(" +
            MESYACY + ")"
    )
    // нумерованный пункт в начале предложения: «2. шепни Оле» → «второе, шепни Оле»
    private val NOMER = Regex("(^|[.!?]\\s+)(\\d{1,2})\\.\\s+")
    // «₽», «руб.», «р.» после числа → «рубль/рубля/рублей»
    private val RUBLI = Regex("(\\d[\\d ]*?)\\s*(₽|руб\\.?(?![а-яё])|р\\.(?=\\s|$))", RegexOption.IGNORE_CASE)
    // дата цифрами «9.07» (день.месяц): только месяц 1–12 и день ≤31; иначе «0.07»/«5.66 ₽» не читаем
    private val DATA_CIFRAMI = Regex("(?<![\\d.,])(\\d{1,2})\\.(\\d{2})(?:\\.(?:\\d{4}|\\d{2}))?(?![\\d,]|\\.\\d)")
    // спецсимволы, которые TTS проговаривает как мусор; «:» оставляем — дальше он станет паузой
    private val ZNACHKI = Regex("[^\\p{L}\\p{N}\\s.,!?;:()%+\\-—–…'\"/]")
    private const val KOROTKAYA = 14

    /** 1..31 → «второе», «восьмое», «двадцать третье». null вне 1..31. */
    fun poryadkovoe(n: Int, p: Padezh = Padezh.IM): String? = when {
        n !in 1..31 -> null
        // 21..29 and 31 reuse the single-digit ending, so 23 gives "двадцать третье".
        n in 21..29 -> "двадцать ${poryadkovoe(n - 20, p)}"
        n == 31 -> "тридцать ${poryadkovoe(1, p)}"
        else -> {
            val osn = if (n == 30) "тридцат" else OSNOVY[n]
            // Only 3 takes the soft ending. 23 reaches here as 3 through the recursion.
            val myagkoe = n == 3 // «третье» — исключение на «ье»
            val konec = when (p) {
                Padezh.IM -> if (myagkoe) "ье" else "ое"
                Padezh.ROD -> if (myagkoe) "ьего" else "ого"
                Padezh.DAT -> if (myagkoe) "ьему" else "ому"
            }
            osn + konec
        }
    }

    /** Переводит рубли, даты, номера пунктов, время и знаки в произносимый вид. */
    fun podgotovit(t: String): String {
        // Runs first, while "₽" and "руб." are still present, because ZNACHKI would strip "₽".
        // Spaces inside the number are dropped for the count, so "1 500 ₽" gives 1500. A number
        // too large for Long leaves the match unchanged.
        var s = RUBLI.replace(t) { m ->
            val cifr = m.groupValues[1].replace(" ", "").let { it.toLongOrNull() ?: return@replace m.value }
            "${m.groupValues[1].trim()} ${VoskTekst.forma(cifr, "рубль", "рубля", "рублей")}"
        }
        s = ZNACHKI.replace(s, " ")
        // Must come before DATA. "9.07" becomes "9 июля", which DATA then reads as "девятое июля".
        s = DATA_CIFRAMI.replace(s) { m ->
            val dd = m.groupValues[1].toInt(); val mm = m.groupValues[2].toInt()
            // Values like "5.66" fail the range check and stay as digits.
            if (dd !in 1..31 || mm !in 1..12) return@replace m.value
            val mes = MESYACY.split("|")[mm - 1]
            "$dd $mes"
        }
        // The preposition is kept and picks the case: "к 5 февраля" gives "к пятому февраля", and
        // "до 5 февраля" gives "до пятого февраля".
        s = DATA.replace(s) { m ->
            val pred = m.groupValues[1].lowercase()
            val padezh = when (pred) { "" -> Padezh.IM
                                    "к", "ко" -> Padezh.DAT
                                    else -> Padezh.ROD }
            val ord = poryadkovoe(m.groupValues[2].toInt(), padezh) ?: return@replace m.value
            (if (m.groupValues[1].isNotEmpty()) m.groupValues[1] + " " else "") + ord + " " + m.groupValues[3]
        }
        // «2. шепни Оле» → «Второе, шепни Оле»
        s = NOMER.replace(s) { m ->
            val ord = poryadkovoe(m.groupValues[2].toInt()) ?: return@replace m.value
            "${m.groupValues[1]}${ord.replaceFirstChar { it.uppercase() }}, "
        }
        // время «7:00» → «7 ноль ноль»
        s = Regex("(\\d{1,2}):00(?!\\d)").replace(s) { "${it.groupValues[1]} ноль ноль" }
        // прочее время читаем с паузой вместо двоеточия: «7:30» → «7 30»
        s = Regex("(\\d{1,2}):(\\d{2})").replace(s) { "${it.groupValues[1]} ${it.groupValues[2]}" }
        // «7 05» (двоеточие уже убрано) → «7 ноль 5»
        s = Regex("(?<![\\d:])(\\d{1,2}) 0(\\d)(?!\\d)").replace(s) { "${it.groupValues[1]} ноль ${it.groupValues[2]}" }
        // эм/эн-тире и разговорные паузы → запятая
        s = s.replace(" — ", ", ").replace("—", ", ").replace(" – ", ", ")
             .replace(":", ",")   // разговорная пауза: «работа: ...», «проверить: ...»
             .replace(";", ".").replace("…", ".")
             .replace(Regex("(\\d+)\\s*%")) { "${it.groupValues[1]} " + Slova.forma(it.groupValues[1].takeLast(2).toInt(), "процент", "процента", "процентов") }
             .replace("%", " процентов")
        // лишние запятые и пробелы, оставшиеся после замен
        s = s.replace(Regex("\\s+([,.!?])"), "$1")     // слово , → слово,
             .replace(Regex(",\\s*,"), ",")            //  , ,  → ,
             .replace(Regex("([.!?]),"), "$1")         //  . ,  → .
             .replace(Regex("^[,\\s]+"), "")           // ведущая запятая
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /** Текст → предложения (по . ! ?), готовые к озвучке. */
    fun predlozheniya(t: String): List<String> {
        val s = podgotovit(t)
        // The lookbehind keeps each ".", "!" or "?" attached to its sentence.
        return s.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
    }

    /** Склеивает короткие куски, пока не наберётся KOROTKAYA символов. Хвост не теряет. */
    fun skleit(kuski: List<String>): List<String> {
        val out = mutableListOf<String>()
        var akk = ""
        for (k in kuski) {
            akk = if (akk.isEmpty()) k else "$akk $k"
            // "Да." and "Хорошо." together make 11 chars and wait. Adding "Начнём работу." makes
            // 26, which is emitted.
            if (akk.length >= KOROTKAYA) { out.add(akk); akk = "" }
        }
        if (akk.isNotEmpty()) {
            // A short tail joins the last phrase instead of being spoken alone. With no earlier
            // phrase it is kept by itself. Empty input gives an empty list.
            if (out.isNotEmpty() && akk.length < KOROTKAYA) out[out.size - 1] = out.last() + " " + akk
            else out.add(akk)
        }
        return out
    }

    /** Полная подготовка: текст → готовые к озвучке фразы. */
    fun frazy(t: String): List<String> = skleit(predlozheniya(t))
}
