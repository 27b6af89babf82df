package ru.valrevia.dela

import android.content.Context
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Коды доступа из ссылок: «tip|do» подписан ключом разработчика (тот же открытый ключ, что у
 * списка обновлений). Хранится только код с верной подписью и не истёкшим сроком.
 */
object KodyDostupa {
    private fun prefs(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    private fun podpisVerna(tip: String, doMs: Long, podpis: String): Boolean = try {
        val klyuch = java.security.KeyFactory.getInstance("EC").generatePublic(
            java.security.spec.X509EncodedKeySpec(Base64.decode(ZashchitaObnovleniy.KLYUCH, Base64.DEFAULT)))
        val bayty = Base64.decode(podpis, if (podpis.contains('-') || podpis.contains('_')) Base64.URL_SAFE else Base64.DEFAULT)
        java.security.Signature.getInstance("SHA256withECDSA").run {
            initVerify(klyuch); update("$tip|$doMs".toByteArray()); verify(bayty)
        }
    } catch (e: Exception) { false }

    /** Сохраняет код, если подпись сходится и срок не вышел. */
    fun sohranit(c: Context, tip: String, doMs: Long, podpis: String): Boolean {
        if (tip.isBlank() || doMs <= System.currentTimeMillis() || !podpisVerna(tip, doMs, podpis)) return false
        prefs(c).edit().putString("dostup_tip", tip).putLong("dostup_do", doMs).putString("dostup_podpis", podpis).apply()
        Testery.izmeneniya++
        return true
    }

    /** Действующий код (подпись проверяется заново) или null. */
    fun deystvuyushchiy(c: Context): Pair<String, Long>? {
        val tip = prefs(c).getString("dostup_tip", null) ?: return null
        val doMs = prefs(c).getLong("dostup_do", 0L)
        val podpis = prefs(c).getString("dostup_podpis", "") ?: ""
        return if (doMs > System.currentTimeMillis() && podpisVerna(tip, doMs, podpis)) tip to doMs else null
    }

    /** «тестировщика до 31.12.2026» или «нет». */
    fun opisanie(c: Context): String = deystvuyushchiy(c)?.let { (tip, doMs) ->
        "$tip до " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(doMs))
    } ?: "нет"
}
