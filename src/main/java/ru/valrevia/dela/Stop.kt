package ru.valrevia.dela

import android.content.Context

/** Выключатель «стоп» для голосовых оповещений: сохраняется между запусками. */
object Stop {
    /** Ставится на время одной фразы; Rech сбрасывает его перед фразой и обрывает чтение, когда он поднят. */
    @Volatile var prervat = false

    private fun prefs(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /** Голосовые оповещения заглушены. */
    fun vkl(c: Context): Boolean = prefs(c).getBoolean("stop", false)

    /** «Стоп» с микрофона: замолчать об оповещениях. */
    fun vklyuchit(c: Context) = prefs(c).edit().putBoolean("stop", true).apply()

    /** Снова говорить об оповещениях. */
    fun snyat(c: Context) = prefs(c).edit().putBoolean("stop", false).apply()

    private val VKLYUCHIT = Regex("^(снова |опять )?(включи|верни|включить|вернуть)( мне| обратно)? (голос|оповещения|озвучку)( обратно)?$" +
        "|^(снова|опять) говори$|^(можешь|можно) (снова )?говорить$|^говори (снова|опять)$")

    /** Фраза просит вернуть голос: «включи голос», «снова говори», «можешь говорить». */
    fun etoVklyuchitGolos(fraza: String): Boolean =
        VKLYUCHIT.matches(fraza.lowercase().replace("ё", "е").replace(Regex("[,.!?]"), "").trim())
}
