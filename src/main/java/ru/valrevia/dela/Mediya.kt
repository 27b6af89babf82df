/*
 * Turns the text of a chat message into a short Russian phrase to be read aloud. Media labels such
 * as voice notes, photos, stickers or files are recognised by anchored patterns and described, and
 * emoji are replaced with word descriptions. obyasnit tries the patterns in a fixed order and
 * returns at the first hit, passing captions, sticker text and plain messages through smayliki.
 * smayliki and tolkoSmayliki share the modifier pattern and the emoji range, and SMAYLIKI is
 * looked up one code point at a time.
 */
package ru.valrevia.dela

object Mediya {

    /**
     * Each key is a single code point, because smayliki looks characters up one code point at a
     * time, so a key made of several code points would never match. Several emoji share a
     * description, so different smiling faces in a row collapse into one phrase.
     */
    val SMAYLIKI: LinkedHashMap<String, String> = linkedMapOf(
        "\uD83D\uDE02" to "смеётся до слёз", "\uD83E\uDD23" to "катается от смеха",
        "\uD83D\uDE00" to "улыбается", "\uD83D\uDE03" to "улыбается",
        "\uD83D\uDE04" to "улыбается", "\uD83D\uDE01" to "широко улыбается",
        "\uD83D\uDE0A" to "улыбается", "\uD83D\uDE42" to "улыбается",
        "\uD83D\uDE09" to "подмигивает", "\uD83D\uDE0D" to "влюблённые глаза",
        "\uD83E\uDD70" to "с любовью", "\uD83D\uDE18" to "воздушный поцелуй",
        "\uD83D\uDE1A" to "целует", "\uD83D\uDE0B" to "вкусно",
        "\uD83D\uDE0E" to "крутой", "\uD83E\uDD14" to "задумался",
        "\uD83D\uDE10" to "без эмоций", "\uD83D\uDE11" to "без эмоций",
        "\uD83D\uDE44" to "закатывает глаза", "\uD83D\uDE0F" to "ухмыляется",
        "\uD83D\uDE14" to "грустит", "\uD83D\uDE22" to "плачет",
        "\uD83D\uDE2D" to "рыдает", "\uD83D\uDE1E" to "расстроен",
        "\uD83D\uDE1F" to "переживает", "\uD83D\uDE21" to "злится",
        "\uD83D\uDE20" to "сердится", "\uD83E\uDD2C" to "ругается",
        "\uD83D\uDE31" to "в ужасе", "\uD83D\uDE33" to "смущён",
        "\uD83E\uDD7A" to "умоляет", "\uD83D\uDE34" to "спит",
        "\uD83E\uDD17" to "обнимает", "\uD83E\uDD1D" to "рукопожатие",
        "\uD83D\uDE4F" to "спасибо", "\uD83D\uDC4D" to "лайк",
        "\uD83D\uDC4E" to "не нравится", "\uD83D\uDC4C" to "окей",
        "\uD83D\uDC4F" to "аплодирует", "\uD83D\uDCAA" to "сила",
        "✌" to "победа", "\uD83E\uDD1E" to "скрестил пальцы",
        "\uD83D\uDC4B" to "машет рукой", "❤" to "сердечко", "♥" to "сердечко",
        "\uD83D\uDC94" to "разбитое сердце", "\uD83D\uDC95" to "сердечки",
        "\uD83D\uDC96" to "сердечко", "\uD83D\uDC97" to "сердечко",
        "\uD83D\uDC99" to "синее сердечко", "\uD83D\uDC9A" to "зелёное сердечко",
        "\uD83D\uDC9B" to "жёлтое сердечко", "\uD83D\uDDA4" to "чёрное сердечко",
        "\uD83D\uDD25" to "огонь", "\uD83C\uDF89" to "праздник",
        "\uD83C\uDF81" to "подарок", "\uD83C\uDF39" to "роза",
        "\uD83D\uDC90" to "букет", "☀" to "солнце",
        "⭐" to "звезда", "✅" to "галочка", "❌" to "крестик",
        "❗" to "восклицательный знак", "❓" to "вопрос",
        "⚠" to "внимание", "\uD83D\uDE05" to "нервно смеётся",
        "\uD83E\uDD26" to "рукалицо", "\uD83E\uDD37" to "пожимает плечами",
        "\uD83D\uDE2C" to "неловко", "\uD83E\uDD10" to "молчит",
        "\uD83E\uDD73" to "празднует", "\uD83D\uDE07" to "ангелочек",
        "\uD83E\uDD21" to "клоун", "\uD83D\uDCA9" to "какашка",
        "\uD83D\uDC31" to "котик", "\uD83D\uDC36" to "собачка",
        "☕" to "кофе", "\uD83C\uDF55" to "пицца",
        "\uD83C\uDF82" to "торт", "\uD83D\uDE97" to "машина",
        "\uD83C\uDFE0" to "дом", "\uD83D\uDCB0" to "деньги",
        "\uD83D\uDCDE" to "телефон", "⏰" to "будильник",
        "\uD83D\uDC40" to "смотрит", "\uD83D\uDCAF" to "сто процентов",
        "\uD83D\uDE48" to "не смотрю", "\uD83E\uDD29" to "в восторге"
    )
    /**
     * Covers skin-tone modifiers, variation selectors, the zero-width joiner and the keycap
     * combiner. Removing them lets '❤' followed by a selector match its key, and splits joined
     * sequences into separate emoji that are looked up one by one.
     */
    private val SLUZHEBNYE = Regex("[\\x{1F3FB}-\\x{1F3FF}\\x{FE0F}\\x{FE0E}\\x{200D}\\x{20E3}]")
    /**
     * Covers emoji and symbol blocks; smayliki drops any code point in these blocks that has no
     * description.
     */
    private val ZNACHOK = Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{1F1E6}-\\x{1F1FF}]")

    /**
     * The first alternative carries a duration as groups 3 and 4. When the second alternative
     * matches, those groups are empty, and obyasnit then gives no length.
     */
    private val GOLOSOVOE = Regex(
        "^(🎤|🎙|🔊)?\\s*(голосовое сообщение|голосовое|аудиосообщение|голосовое сообщение|voice message|audio message)\\s*\\(?(\\d{1,2}):(\\d{2})\\)?\\s*$" +
            "|^(🎤|🎙)?\\s*(голосовое сообщение|голосовое|аудиосообщение|voice message)\\s*$",
        RegexOption.IGNORE_CASE)
    /**
     * Only the start is anchored, so any text beginning with these words counts. It must be tested
     * before VIDEO, which would otherwise read 'видеосообщение' as 'видео' with the caption
     * 'сообщение'.
     */
    private val VIDEOKRUZHOK = Regex("^(📹|🎥)?\\s*(видеосообщение|видеокружок|video message)", RegexOption.IGNORE_CASE)
    private val FOTO = Regex("^(🖼|📷|📸|🏞)?\\s*(фотография|фото|изображение|картинка|photo|image)\\s*[:,.]?\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val VIDEO = Regex("^(📹|🎥|🎬)?\\s*(видео|video)\\s*[:,.]?\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val STIKER = Regex("^(стикер|sticker)\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val FAYL = Regex("^(📎|📄)?\\s*(файл|документ|file|document)\\s*[:,.]?\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val GIF = Regex("^(gif|гиф|анимация)\\b\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val MESTO = Regex("^(📍)?\\s*(геопозиция|местоположение|location)", RegexOption.IGNORE_CASE)

    // Known emoji become "(description)"; a repeated description is written once
    // until ordinary text appears; unknown emoji are dropped.
    fun smayliki(tekst: String): String {
        val chistim = tekst.replace(SLUZHEBNYE, "")
        val vyvod = StringBuilder()
        var i = 0
        var poslednee = ""
        while (i < chistim.length) {
            val kod = chistim.codePointAt(i)
            val simvol = String(Character.toChars(kod))
            i += Character.charCount(kod)
            val opisanie = SMAYLIKI[simvol]
            when {
                opisanie != null -> {
                    // Example: '😂😂 ха 😂' gives '(смеётся до слёз) ха (смеётся до слёз)'; the two
                    // leading emoji yield one phrase, and the letters reset the repeat check.
                    if (opisanie != poslednee) { vyvod.append(" (").append(opisanie).append(") "); poslednee = opisanie }
                }
                simvol.matches(ZNACHOK) -> {}
                // Whitespace is kept but does not reset poslednee, so emoji separated only by
                // spaces still count as a repeat.
                simvol.isBlank() -> vyvod.append(simvol)
                else -> { vyvod.append(simvol); poslednee = "" }
            }
        }
        // Each description was padded with spaces on both sides, so runs of spaces collapse to
        // one. A space before any closing parenthesis is removed, including one from the original
        // text.
        return vyvod.toString()
            .replace(Regex("\\s+"), " ")
            .replace(" )", ")").trim()
    }

    fun tolkoSmayliki(tekst: String): Boolean {
        val bezSmayl = tekst.replace(SLUZHEBNYE, "").replace(ZNACHOK, "")
        // After this only letters, digits and unlisted symbols remain, so a message of ASCII
        // punctuation alone, such as '?!', also counts as emoji-only. The isNotBlank check keeps
        // empty or blank input from counting.
        val bezZnakov = bezSmayl.replace(Regex("[\\s\\p{Punct}♥❤☀⭐✅❌❗❓⚠☕✌]"), "")
        return bezZnakov.isEmpty() && tekst.isNotBlank()
    }

    fun obyasnit(soobshchenie: String): String {
        // The first matching pattern wins. With no multiline option, ^ and $ anchor to the whole
        // trimmed text.
        val s = soobshchenie.trim()
        GOLOSOVOE.find(s)?.let { m ->
            val minuty = m.groupValues[3].toIntOrNull() ?: 0
            val sekundy = m.groupValues[4].toIntOrNull() ?: 0
            // Example: '🎤 голосовое (1:05)' gives minuty 1 and sekundy 5, so the text is ' на ',
            // then Slova.minut(1) and a space, then '5 секунд'. For '2:00' the seconds part is
            // empty and trimEnd drops the space after the minutes. For '0:00' it reads '0 секунд'.
            val dlina = if (m.groupValues[4].isEmpty()) "" else {
                val chast = if (minuty > 0) "${Slova.minut(minuty)} " else ""
                val sekundyTekst = if (sekundy > 0 || minuty == 0) sekund(sekundy) else ""
                " на $chast$sekundyTekst".trimEnd()
            }
            return "голосовое сообщение$dlina. Чтобы я его расшифровала — в мессенджере «Поделиться» и выберите «Дела»."
        }
        if (VIDEOKRUZHOK.containsMatchIn(s)) return "видеосообщение — его можно только посмотреть."
        if (MESTO.containsMatchIn(s)) return "геопозиция."
        STIKER.find(s)?.let { m ->
            val txt = smayliki(m.groupValues[2]).trim().removeSurrounding("(", ")")
            return if (txt.isNotBlank()) "стикер: $txt." else "стикер."
        }
        GIF.find(s)?.let { m ->
            val t = m.groupValues[2].trim()
            return "анимацию" + if (t.isNotBlank()) ": ${smayliki(t)}." else "."
        }
        FOTO.find(s)?.let { m ->
            val pod = m.groupValues[3].trim()
            return "фото" + if (pod.isNotBlank()) " с подписью: ${smayliki(pod)}" else ". Что на нём — посмотрите сами."
        }
        VIDEO.find(s)?.let { m ->
            val pod = m.groupValues[3].trim()
            return "видео" + if (pod.isNotBlank()) " с подписью: ${smayliki(pod)}" else "."
        }
        FAYL.find(s)?.let { m ->
            val nazvanie = m.groupValues[3].trim()
            // substringBeforeLast drops the extension, so 'файл: отчёт.pdf' gives «отчёт». A name
            // without a dot is kept whole.
            return "файл" + if (nazvanie.isNotBlank()) " «${nazvanie.substringBeforeLast('.')}»." else "."
        }
        if (tolkoSmayliki(s)) {
            // Parentheses are stripped from the whole result, so '😂👍' becomes 'смайлик: смеётся до
            // слёз лайк.'
            return "смайлик: ${smayliki(s).replace("(", "").replace(")", "").trim()}."
        }
        return smayliki(s)
    }

    /**
     * Picks the Russian form by the last two digits: 1 and 21 give 'секунду', 3 and 24 give
     * 'секунды', and 5 and 11 to 14 give 'секунд'.
     */
    fun sekund(n: Int): String {
        val m10 = n % 10
        val m100 = n % 100
        val slovo = when {
            m10 == 1 && m100 != 11 -> "секунду"
            m10 in 2..4 && m100 !in 12..14 -> "секунды"
            else -> "секунд"
        }
        return "$n $slovo"
    }
}
