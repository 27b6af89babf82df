/*
 * Keeps a short activity log in the "dela" preferences as one string of entries joined by a
 * separator character. zapisat appends a timestamped line and trims to the newest 40, stroki reads
 * them newest first, and writes and clears both call Izmeneniya.otmetit.
 */
package ru.valrevia.dela

import java.time.LocalDateTime

/**
 * Журнал: каждая запись — строка «дата кто текст». Хранится в prefs, последние 40 записей.
 */
object Zhurnal {
    private const val KLUCH = "zhurnal"
    private const val SKOLKO = 40
    private const val RAZDELITEL = "\u001e" // разделитель записей внутри prefs
    private val VREMYA = java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm")

    @Synchronized
    fun zapisat(c: android.content.Context, kto: String, tekst: String) {
        if (tekst.isBlank()) return
        val p = c.getSharedPreferences("dela", android.content.Context.MODE_PRIVATE)
        val staroe = (p.getString(KLUCH, "") ?: "").split(RAZDELITEL).filter { it.isNotBlank() }
        // The separator is replaced in the text so that one entry cannot split into two when read
        // back.
        val stroka = "${LocalDateTime.now().format(VREMYA)} $kto ${tekst.replace(RAZDELITEL, " ").trim()}"
        // With 40 entries already stored, takeLast(39) plus the new line keeps exactly 40.
        val novoe = (staroe.takeLast(SKOLKO - 1) + stroka)  // храним последние SKOLKO
        p.edit().putString(KLUCH, novoe.joinToString(RAZDELITEL)).apply()
        Izmeneniya.otmetit()
    }

    /** От свежих к старым. */
    fun stroki(c: android.content.Context): List<String> =
        (c.getSharedPreferences("dela", android.content.Context.MODE_PRIVATE)
            .getString(KLUCH, "") ?: "").split(RAZDELITEL).filter { it.isNotBlank() }.reversed()

    fun ochistit(c: android.content.Context) {
        c.getSharedPreferences("dela", android.content.Context.MODE_PRIVATE).edit().remove(KLUCH).apply()
        Izmeneniya.otmetit()
    }
}
