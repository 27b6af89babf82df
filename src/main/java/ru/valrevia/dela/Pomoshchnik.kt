package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.util.Locale

/** Имя помощника, с которого начинается обращение к нему.
 *  Своё имя можно задать и в разговоре. */
object Pomoshchnik {
    const val PO_UMOLCHANIYU = "Дигси"
    const val PO_UMOLCHANIYU_ZARULEM = "Штурман"

    /**
     * While driving, the default name switches to PO_UMOLCHANIYU_ZARULEM.
     */
    fun poUmolchaniyu(c: Context) =
        if (Svyaz.zarulem(c)) PO_UMOLCHANIYU_ZARULEM else PO_UMOLCHANIYU

    /** Готовые варианты имени. */
    val GOTOVYE = listOf("Дигси", "Штурман", "Зайка", "Ирина", "Кеша",
        "Башмак", "Маруся", "Жора", "Помощник")

    /**
     * Volatile, so a name written on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    var imya = PO_UMOLCHANIYU
        private set
    @Volatile
    private var nazvanieApp = "Дела"

    /** Полная фраза вызова: имя и название приложения. */
    val vyzov: String get() = "$imya $nazvanieApp"

    /**
     * The other mode's default is hidden. While driving, "Дигси" is dropped. Otherwise "Штурман"
     * is dropped only when estZarulem is true.
     */
    fun gotovye(c: Context): List<String> =
        GOTOVYE.filter { !(if (Svyaz.zarulem(c)) it == PO_UMOLCHANIYU
                           else it == PO_UMOLCHANIYU_ZARULEM && Svyaz.estZarulem(c)) }

    fun zagruzit(c: Context): String {
        nazvanieApp = Ukho.nazvanie(c)
        // Falls back to the mode's default when the stored name is missing or blank.
        imya = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
            .getString("imya", poUmolchaniyu(c))!!.ifBlank { poUmolchaniyu(c) }
        return imya
    }

    fun zapisat(c: Context, novoe: String) {
        // Trimmed again after the symbols are stripped, so "кеша 7" becomes "Кеша".
        val chisto = novoe.trim()
            .replace(Regex("[^\\p{L} -]"), "")
            .replace(Regex("\\s+"), " ").trim()
            .replaceFirstChar { it.uppercase() }
        // When nothing usable is left, the stored name stays unchanged.
        if (chisto.isBlank()) return
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).edit().putString("imya", chisto).apply()
        imya = chisto
        // Перезапуск слушателя с новым именем.
        c.stopService(android.content.Intent(c, SluhSluzhba::class.java))
        Sluh.primenit(c)
    }

    /** Сохраняет имя, сказанное в разговоре: вернёт принятое имя или null. */
    fun zapisatIzRazgovora(c: Context, novoe: String): String? {
        val chisto = novoe.trim()
            .replace(Regex("[^\\p{L} -]"), "")
            .replace(Regex("\\s+"), " ").trim()
            .replaceFirstChar { it.uppercase() }
        // Unlike zapisat, this caps the name at 20 characters and does not stop the listener. It
        // only raises Sluh.novoeImya.
        if (chisto.isBlank() || chisto.length > 20) return null
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).edit().putString("imya", chisto).apply()
        imya = chisto
        Sluh.novoeImya = true
        return chisto
    }

    /** Грамматика слушателя: свои ключи, если они есть, иначе ключи по имени. */
    @Throws(IOException::class)
    fun klyuchi(c: Context): String {
        val svoi = Ukho.klyuchi(c)
        return svoi.ifBlank { klyuchiImeni(c) }
    }

    /** Ключи по имени: нарезка каждого варианта имени с меткой имени, через «/». */
    @Throws(IOException::class)
    fun klyuchiImeni(c: Context): String {
        // The default name gets its heard variants. Other names add an ё→е form, and distinct
        // drops it when there is no ё. Names that narezat cannot slice are skipped, and spaces in
        // the @ label become underscores.
        val tochnye = zagruzit(c).lowercase().let { if (it == "дигси") listOf("дигси", "дикси", "диксе") else listOf(it, it.replace("ё", "е")).distinct() }
            .mapNotNull { slovo ->
                Narezka.narezat(c, slovo)?.joinToString(" ")?.let { "$it @${imya.uppercase().replace(" ", "_")}" }
            }
        return tochnye.joinToString("/")
    }

    /** Убирает обращение по имени и «за рулём» в начале фразы. */
    fun ubratObrashchenie(fraza: String): String {
        val imyaRegex = Regex.escape(imya.lowercase())
        // Only the start of the phrase is stripped: the name first, then "за рулём". So "за рулём
        // Дигси" keeps the name.
        return fraza
            .replace(Regex("^\\s*($imyaRegex|${imyaRegex.replace("ё", "е")}|дигси|дикси|диксе|диги)[,\\s]+", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^\\s*(за|зо)\\s+рул[её]м[,.\\s]*", RegexOption.IGNORE_CASE), "")
    }
}
