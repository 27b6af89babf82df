/*
 * Gates the app behind a stored signed access code and talks to the testers' server, whose base
 * comes from a setting. Requests are JSON posts built by zapros; prinyat hands a successful
 * reply's type, expiry and signature to KodyDostupa. Entering an invitation code, the six-hourly
 * renewal and fetching an invitation for a friend all run their request through Sbor.vFone and
 * report back in a callback. Whenever access is newly accepted, izmeneniya is incremented so that
 * code reading this state sees the change.
 */
package ru.valrevia.dela

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Допуск тестировщиков. Приложение открыто только с действующим подписанным кодом доступа
 * (KodyDostupa); сервер тестировщиков (адрес — настройка «testery_adres») проверяет коды
 * приглашений и выдаёт их ведущему.
 */
object Testery {
    /**
     * Compose state used only as a change counter: its value means nothing, only the fact that it
     * changed.
     */
    var izmeneniya by mutableIntStateOf(0)
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms between renewal attempts.
     */
    private const val PROVERKA_MS = 6 * 60 * 60 * 1000L

    private fun prefs(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
    /**
     * Paths are appended to this base directly, so a stored value must end with a slash, as the
     * fallback does.
     */
    private fun adres(c: Context): String = prefs(c).getString("testery_adres", null) ?: "http://localhost:8766/"

    /** Есть действующий допуск. */
    fun mozhno(c: Context): Boolean = KodyDostupa.deystvuyushchiy(c) != null

    /**
     * A reply that is not a JSON object makes the constructor throw; every caller wraps this in a
     * catch.
     */
    private fun zapros(c: Context, put: String, telo: JSONObject): JSONObject =
        JSONObject(Sbor.post(adres(c) + put, telo.toString().toByteArray()))

    /** Ответ сервера с подписанным кодом доступа: хранится, если подпись и срок верны. */
    private fun prinyat(c: Context, o: JSONObject): Boolean =
        o.optBoolean("ok") && KodyDostupa.sohranit(c, o.getString("tip"), o.getLong("do"), o.getString("podpis"))

    /** Ответ сервера на код приглашения: подписанный код доступа или отказ (null). */
    private fun vvestiKod(c: Context, kod: String): Boolean = try {
        // The trimmed code goes both URL-encoded in the query and in the body. If "ok" is false,
        // prinyat stops before reading the other fields; if it is true but a field is missing,
        // getString throws and the catch turns that into false.
        prinyat(c, zapros(c, "kod?kod=" + URLEncoder.encode(kod.trim(), "UTF-8"), JSONObject().put("kod", kod.trim())))
    } catch (e: Exception) { false }

    /** При возвращении в приложение, не чаще раза в 6 часов: продлить допуск у сервера. */
    fun proveritEsliPora(c: Context) {
        val p = prefs(c)
        // On the first run the stored time is 0, so the check always proceeds.
        if (System.currentTimeMillis() - p.getLong("testery_proveril", 0L) < PROVERKA_MS) return
        // The time is recorded before the request, so a failed renewal also waits another six
        // hours.
        p.edit().putLong("testery_proveril", System.currentTimeMillis()).apply()
        // Only the application context goes into the block, so the caller's context, possibly an
        // activity, is not held while the request runs.
        val app = c.applicationContext
        Sbor.vFone({
            // Sends the current access type, or an empty string when there is none; any failure
            // counts as false.
            try { prinyat(app, zapros(app, "prodlit", JSONObject().put("tip", KodyDostupa.deystvuyushchiy(app)?.first ?: ""))) }
            catch (_: Exception) { false }
        }) { if (it) izmeneniya++ }
    }

    /** Код приглашения (код, срок словами) для друга; null — сервер не ответил. */
    fun kodPriglasheniya(c: Context, gotovo: (Pair<String, String>?) -> Unit) {
        val app = c.applicationContext
        Sbor.vFone({
            try {
                val o = zapros(app, "priglashenie", JSONObject().put("tip", KodyDostupa.deystvuyushchiy(app)?.first ?: ""))
                // Both fields are needed: if either is missing, getString throws and the result
                // becomes null.
                if (o.optBoolean("ok")) o.getString("kod") to o.getString("srok") else null
            } catch (e: Exception) { null }
        }, gotovo)
    }

    /** Экран входа вместо приложения: код приглашения от ведущего тестировщика. */
    @Composable
    fun EkranVhoda(activity: Activity) {
        var kod by remember { mutableStateOf("") }
        var soob by remember { mutableStateOf("") }
        Surface(Modifier.fillMaxSize()) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("«Дела» — тестовая версия", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("Приложение открыто для тестировщиков. Введите код приглашения или откройте ссылку с кодом доступа.", fontSize = 15.sp)
            // Each edit is trimmed, so spaces cannot be typed at either end of the code.
            OutlinedTextField(kod, { kod = it.trim() }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("Код приглашения") })
            Button({
                soob = "Проверяю…"
                // The value is read once so that the request uses the code as it was when the
                // button was pressed.
                val k = kod
                // On success the message is cleared and izmeneniya is bumped; on refusal or error
                // the same "not accepted" text is shown.
                Sbor.vFone({ vvestiKod(activity, k) }) { ok -> soob = if (ok) "" else "Код не принят."; if (ok) izmeneniya++ }
            }, enabled = kod.isNotBlank()) { Text("Войти") }
            if (soob.isNotEmpty()) Text(soob, fontSize = 14.sp)
        } }
    }

    /** Блок ведущего тестировщика в «Ещё». */
    @Composable
    fun BlokVedushchego(c: Context) {
        // Draws nothing unless there is valid access and BankSet reports this user as the lead.
        if (!mozhno(c) || !BankSet.yaVedushchiy) return
        Column {
            Text("⭐ Ведущий тестировщик", fontWeight = FontWeight.SemiBold)
            Text("Допуск: ${KodyDostupa.opisanie(c)}. Приглашения — в «Поделиться».", fontSize = 13.sp)
        }
    }
}
