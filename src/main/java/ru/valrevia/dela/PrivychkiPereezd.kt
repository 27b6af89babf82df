package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Переезд привычек в приложение «Оазис» через его мост (content provider).
 */
object PrivychkiPereezd {
    /**
     * Only called after Podpis.oazisNastoyashchiy passes.
     */
    private val ADRES = Uri.parse("content://ru.valrevia.oazis.most")

    private fun dela(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /** Переехали ли привычки в Оазис. От этого зависит, показывать ли их здесь. */
    fun vOazise(c: Context): Boolean = dela(c).getBoolean("privychki_v_oazise", false)

    /** Все привычки местной базы вместе с отметками — одной строкой JSON. */
    fun eksport(b: Baza): String = JSONArray().also { ar ->
        for (p in b.privychkiVse()) ar.put(
            JSONObject()
                .put("nazvanie", p.nazvanie)
                .put("raz", p.razVNedelyu)
                .put("cvet", p.cvet)
                .put("sozdano", p.sozdano.toString())
                .put("zachem", p.zachem)
                .put("minimum", p.minimum)
                .put("napominaniya", p.vseNapominaniya().joinToString(","))
                .put("okno", p.okno ?: "")
                .put("dney_cel", p.dneyCel ?: 0)
                .put("otmetki", JSONArray(b.otmetkiPrivychki(p.id).sorted().map { it.toString() }))
        )
    }.toString()

    /**
     * Оазис принял посылку: снимаем напоминания местных привычек и запоминаем переезд.
     */
    fun prinyato(c: Context) {
        // Local rows are not deleted, so the count reported below still covers every non-archived
        // habit.
        val b = Baza(c)
        // Reminders are cancelled before the flag is set, so none stay scheduled for habits the
        // local screen no longer shows.
        for (p in b.privychkiVse()) Podtalkivanie.snyatPrivychku(c, p.id)
        // apply writes to disk asynchronously, but vOazise sees the new value immediately.
        dela(c).edit().putBoolean("privychki_v_oazise", true).apply()
        Sbor.sobytie(c, "privychki_v_oazis", b.privychkiVse().size.toString())
        Izmeneniya.otmetit()
    }

    /** Отметка привычки в Оазисе по мосту; возвращает ответ Оазиса или null. */
    fun otmetitVOazise(c: Context, chto: String): String? = try {
        // По мосту обращаемся только к настоящему Оазису (проверка подписи).
        if (!Podpis.oazisNastoyashchiy(c)) null
        else c.contentResolver.call(ADRES, "privychka_otmetit", chto, null)?.getString("tekst")
    } catch (_: Exception) { null }

    /**
     * Как идут привычки в Оазисе. Если Оазис не ответил — подсказка открыть его.
     */
    fun kakVOazise(c: Context): String =
        try {
            // A non-genuine app, any exception, or a reply without "tekst" all end in the fallback
            // hint below.
            if (!Podpis.oazisNastoyashchiy(c)) null
            else c.contentResolver.call(ADRES, "privychki_kak", null, null)?.getString("tekst")
        } catch (_: Exception) { null }
            ?: "Привычки теперь в «Оазисе» — откройте его, там видна сила каждой привычки."
}
