package ru.valrevia.dela

/**
 * Как Дикси понимает человека: режет возможное имя-обращение и приводит
 * фразу к одному из шагов разговора.
 */
object Otvety {

    enum class Shag { DA, NET, DOBAVIT, ZANOVO, OTMENA, VYKL_REZHIM, NEPONYATNO }

    /** Убираем обращение в начале (и повторы, когда имя стоит в начале
     *  фразы несколько раз подряд), а затем одно вводное слово. */
    fun ubratImya(t: String): String {
        var s = t
        val imena = Pomoshchnik.GOTOVYE.plus(Pomoshchnik.imya)
            .plus(listOf("дикси", "диксе")).map {
                // Names are normalized the same way as the phrase (lowercase, ё to е) and escaped,
                // so any regex characters in a custom name match literally.
                Regex.escape(it.lowercase().replace("ё", "е"))
            }.distinct().joinToString("|")
        s = Regex("^(($imena) )+").replace(s, "")
        // No "+" here: only one intro word is removed, so "дела деньги ..." keeps "деньги".
        s = Regex("^((за|зо) рулем|дела|деньги|бизнес) ").replace(s, "").trim()
        return s
    }

    /** Понимаем ли фразу: вернём намерение. */
    fun ponyat(fraza: String): Shag {
        // Punctuation becomes a space and runs of spaces collapse, so the single-space patterns
        // below match. For example, "Дикси, прочитай!" becomes "дикси прочитай".
        val t = fraza.lowercase().replace("ё", "е")
            .replace(Regex("[^\\p{L}\\d ]"), " ")
            .replace(Regex("\\s+"), " ").trim()
            .replace(Regex("^(зайка|дигси) "), "")
        val s = ubratImya(t)
        // Only punctuation, or nothing left after the name, gives no intent.
        if (s.isEmpty()) return Shag.NEPONYATNO
        // Выключение режима проверяется раньше любых «нет».
        if (Komandy.etoVyklRezhima(s)) return Shag.VYKL_REZHIM
        // The first matching rule wins. Redo, add, cancel and "not now" are checked before the
        // plain "yes" forms.
        if (Regex("^(заново|исправ|перепиш|сначала|не так|неправильно|по другому|переделай)").containsMatchIn(s))
            return Shag.ZANOVO
        if (Regex("^(добав|допиш|еще|дальше|продолж|и еще)").containsMatchIn(s))
            return Shag.DOBAVIT
        if (Regex("^(не отправляй|не надо|не нужно|отмена|отмени|отменить|отбой|забудь|стоп|хватит)").containsMatchIn(s))
            return Shag.OTMENA
        if (Regex("^(не читай|не отвечай|потом|позже|пропусти|пропуск|не сейчас)").containsMatchIn(s))
            return Shag.NET
        if (Regex("^(прочитай|прочти|читай|прочитать|озвучь|озвучивай|ответь|ответить|отвечай|отправь|отправить|отправляй|да отправ|давай отправ)").containsMatchIn(s))
            return Shag.DA
        // Просьба может звучать внутри фразы, а не с начала.
        // Только короткие и без «не»: иначе «не отправляй...» само сбежало
        // бы ложным «да».
        if (s.split(" ").size <= 4 && !Regex("(^| )не ").containsMatchIn(s) &&
            Regex("(^| )(про?читай|прочти|почитай|зачитай|читай|прочитать|прочитаешь|прочитаем|озвуч|вслух|ответь|отправь)").containsMatchIn(s))
            return Shag.DA
        // Komandy.daNet may return null, which means neither yes nor no.
        return when (Komandy.daNet(s)) {
            true -> Shag.DA
            false -> Shag.NET
            else -> Shag.NEPONYATNO
        }
    }
}
