/*
 * Links phones into a group through a server and exchanges settings, hidden phrases and voice
 * recordings among them, keeping all link state in the private "dela" preferences. kodSvyazki and
 * svyazat obtain and store the group id and code, and otvyazat clears them. Every exchange goes
 * through obmen, which builds one JSON request from preferences and Bank, posts it via zapros,
 * then writes back the cursor, the sent-file set, peer settings, hidden phrases and incoming
 * recordings. The hooks, the change listener and the marking helpers start obmen on a background
 * thread only while a group id is stored; some first record a pending change.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Связка телефонов через сервер (адрес — Sbor.adres): одноразовый код связывает телефоны в группу,
 * дальше они обмениваются настройками голоса, записями «Своего голоса» и общего набора Банка; у ведущего
 * тестировщика его настройки берут все, кто согласился.
 */
object BankSet {
    /** Ключи настроек, которые переходят между связанными телефонами. */
    private val KLYUCHI = listOf("imya", "chuvstv", "golos_vybor", "zvuk", "sluh", "sluh_ot", "sluh_do", "bank_golos", "bank_inton")
    /**
     * Main-looper handler; obmen runs on a worker thread and uses it to update svzSostoyanie,
     * which is Compose state.
     */
    private val glavnyy = Handler(Looper.getMainLooper())

    /**
     * Empty until the first successful exchange, then "Обмен: " plus the local time to the second.
     */
    var svzSostoyanie by mutableStateOf("")
    /**
     * Set from the server's vedushchiy flag after each exchange; Volatile because obmen writes it
     * off the main thread.
     */
    @Volatile var yaVedushchiy = false

    private fun prefs(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
    /**
     * Phone id sent with every request: created once as the first 16 hex characters of a random
     * UUID with dashes removed, then stored under svz_ya and reused.
     */
    private fun ya(c: Context): String = prefs(c).getString("svz_ya", null)
        ?: java.util.UUID.randomUUID().toString().replace("-", "").take(16).also { prefs(c).edit().putString("svz_ya", it).apply() }
    private fun gruppa(c: Context): String? = prefs(c).getString("svz_gruppa", null)

    /**
     * Stored string set for key k, empty when absent; callers build a new set instead of changing
     * this one.
     */
    private fun nabor(c: Context, k: String): Set<String> = prefs(c).getStringSet(k, emptySet())!!
    /**
     * Writes back the union of the stored set and chto, so duplicates collapse.
     */
    private fun dobavitVNabor(c: Context, k: String, chto: Collection<String>) = prefs(c).edit().putStringSet(k, nabor(c, k) + chto).apply()

    fun svyazano(c: Context) = gruppa(c) != null
    fun svzKod(c: Context): String = prefs(c).getString("svz_kod", "") ?: ""
    /**
     * Phone count from the last server reply; 1 before any linking.
     */
    fun svzTelefonov(c: Context): Int = prefs(c).getInt("svz_telefonov", 1)

    /**
     * Adds this phone's id under "ya", posts to svyazka/<put> and parses the reply; a reply that
     * is not JSON throws JSONException to the caller.
     */
    private fun zapros(c: Context, put: String, telo: JSONObject): JSONObject =
        JSONObject(Sbor.post(Sbor.adres(c) + "svyazka/" + put, telo.put("ya", ya(c)).toString().toByteArray()))

    /**
     * Runs rabota on a new thread with the application context, so no Activity context is held;
     * every exception is swallowed and nothing reports back.
     */
    private fun vFone(c: Context, rabota: (Context) -> Unit) {
        val app = c.applicationContext
        Thread { try { rabota(app) } catch (_: Exception) {} }.start()
    }

    /** Код для связки ещё одного телефона; null в колбэке — нет связи. */
    fun kodSvyazki(c: Context, gotovo: (String?) -> Unit) {
        val app = c.applicationContext
        Sbor.vFone({
            try {
                // Sends the stored group, or JSON null when not linked; the reply's group, code
                // and phone count are stored before the code is returned. Any exception makes the
                // block yield null.
                val o = zapros(app, "kod", JSONObject().put("gruppa", gruppa(app) ?: JSONObject.NULL))
                prefs(app).edit().putString("svz_gruppa", o.getString("gruppa")).putString("svz_kod", o.getString("kod"))
                    .putInt("svz_telefonov", o.optInt("telefonov", 1)).apply()
                o.getString("kod")
            } catch (e: Exception) { null }
        }, gotovo)
    }

    /** Связать этот телефон кодом с другого. */
    fun svyazat(c: Context, kod: String, gotovo: (String) -> Unit) {
        val app = c.applicationContext
        Sbor.vFone({
            try {
                // Trimmed and upper-cased, so " ab12" and "AB12" are sent as the same code.
                val o = zapros(app, "svyazat", JSONObject().put("kod", kod.trim().uppercase()))
                // A reply without ok, or with ok false, stores nothing.
                if (!o.optBoolean("ok")) "Код не подошёл — получите новый на другом телефоне."
                else {
                    // Phone count defaults to 2 when the reply omits it.
                    prefs(app).edit().putString("svz_gruppa", o.getString("gruppa")).putString("svz_kod", o.optString("kod"))
                        .putInt("svz_telefonov", o.optInt("telefonov", 2)).apply()
                    // Exchanges at once on this worker; if obmen throws, the catch reports no
                    // connection although the link is already stored.
                    obmen(app)
                    "Связано! Телефонов: ${svzTelefonov(app)}."
                }
            } catch (e: Exception) { "Нет связи с сервером" }
        }, gotovo)
    }

    fun otvyazat(c: Context, gotovo: (String) -> Unit) {
        val app = c.applicationContext
        Sbor.vFone({
            // The server is told only when a group is stored, and its failure is ignored, so the
            // local unlink always happens.
            try { gruppa(app)?.let { zapros(app, "otvyazat", JSONObject().put("gruppa", it)) } } catch (_: Exception) {}
            // Clearing svz_gruppa makes svyazano false, which stops the hooks from syncing;
            // svz_otpr and svz_kursor are kept.
            prefs(app).edit().remove("svz_gruppa").remove("svz_kod").remove("svz_telefonov").apply()
            "Телефон отвязан."
        }, gotovo)
    }

    /**
     * Start-up and leaving only sync when linked; neither marks a local change.
     */
    fun priZapuske(c: Context) { if (svyazano(c)) sinhrSvyazkiFon(c) }
    fun priUhode(c: Context) { if (svyazano(c)) sinhrSvyazkiFon(c) }
    fun posleIzmeneniya(c: Context) {
        // Stamps the local change time, which obmen sends as izmeneno.
        prefs(c).edit().putLong("svz_izmeneno", System.currentTimeMillis()).apply()
        if (svyazano(c)) sinhrSvyazkiFon(c)
    }

    /** Обмен в фоне: настройки, скрытые фразы, записи общего набора. */
    fun sinhrSvyazkiFon(c: Context) = vFone(c) { if (svyazano(it)) obmen(it) }

    /**
     * Synchronized on BankSet, so exchanges started from hooks, the listener and svyazat run one
     * at a time.
     */
    @Synchronized
    private fun obmen(c: Context) {
        val gr = gruppa(c) ?: return
        val p = prefs(c)
        // Only KLYUCHI keys present in preferences are sent.
        val nastroyki = JSONObject().also { o -> KLYUCHI.forEach { k -> p.all[k]?.let { v -> o.put(k, v) } } }
        // Записи «Своего голоса», ещё не отправленные, — с описанием их голоса.
        val golosa = Bank.golosa(c).associateBy { it.id }
        // File names already sent; own recordings in this set are not sent again.
        val otpravlennye = nabor(c, "svz_otpr")
        val zapisi = Bank.zapisi(c)
        val obshchie = nabor(c, "svz_obshchie")
        // Own-voice recordings: pol is neither Bank.O_ZH nor Bank.O_M and the file is not yet in
        // svz_otpr.
        val svoi = zapisi.filter { it.pol != Bank.O_ZH && it.pol != Bank.O_M && it.fayl !in otpravlennye }
        // posle is the cursor from the last reply, 0 on the first exchange. Recordings whose file
        // is gone are dropped by mapNotNull; own ones add svoya true and the voice name and id
        // when golosa has it. At most 50 unvoiced phrases go as zayavka.
        val otpravit = JSONObject().put("gruppa", gr).put("posle", p.getLong("svz_kursor", 0))
            .put("nastroyki", nastroyki).put("izmeneno", p.getLong("svz_izmeneno", 0))
            .put("skryt", JSONArray(nabor(c, "svz_skryt").toList()))
            .put("zapisi", JSONArray(zapisi.filter { it.fayl in obshchie }.mapNotNull { zapis(c, it) } + svoi.mapNotNull { z ->
                zapis(c, z)?.put("svoya", true)?.put("golos", golosa[z.pol]?.let { JSONObject().put("imya", it.imya).put("pol", it.pol) })
            }))
            .put("zayavka", JSONArray(Bank.neozvuchennye(c).take(50).map { it.first }))
            .put("brat_ot_vedushchego", bratOtVedushchego(c))
        // A failure throws here, before any pending set is cleared.
        val o = zapros(c, "obmen", otpravit)
        // svz_skryt and svz_obshchie are cleared only after a reply, and svoi's files join
        // svz_otpr.
        p.edit().remove("svz_skryt").remove("svz_obshchie").putLong("svz_kursor", o.optLong("kursor"))
            .putInt("svz_telefonov", o.optInt("telefonov", svzTelefonov(c)))
            .putStringSet("svz_otpr", otpravlennye + svoi.map { it.fayl }).apply()
        yaVedushchiy = o.optBoolean("vedushchiy")
        // Only KLYUCHI keys are applied, each stored as a string via getString.
        o.optJSONObject("nastroyki")?.let { n ->
            val e = p.edit(); n.keys().forEach { k -> if (k in KLYUCHI) e.putString(k, n.getString(k)) }; e.apply()
        }
        // Hidden phrases from the server are added to bank_skryto; none are removed.
        o.optJSONArray("skryto")?.let { a -> p.edit().putStringSet("bank_skryto", Bank.skrytye(c) + List(a.length()) { a.getString(it) }).apply() }
        o.optJSONArray("zapisi")?.let { prinyatObshchie(c, it) }
        glavnyy.post { svzSostoyanie = "Обмен: ${java.time.LocalTime.now().withNano(0)}" }
    }

    private fun zapis(c: Context, z: Bank.Zapis): JSONObject? {
        // No file on disk: null, and the recording is left out.
        val f = File(Bank.papka(c), z.fayl).takeIf { it.exists() } ?: return null
        return JSONObject().put("tekst", z.tekst).put("pol", z.pol).put("nastr", z.nastr)
            .put("wav", Base64.encodeToString(f.readBytes(), Base64.NO_WRAP))
    }

    /**
     * Чужие записи общего голоса — в obshchiy/{m,zh}/ (там их читает Bank.obshchieZapisi); записи
     * «Своего голоса» со связанного телефона — в Банк через Bank.dobavitIzSvyazki.
     */
    private fun prinyatObshchie(c: Context, a: JSONArray) {
        val svoi = ArrayList<Bank.Zapis>(); val golosa = JSONObject()
        for (i in 0 until a.length()) {
            val z = a.getJSONObject(i)
            // Time plus index i keeps names distinct within one batch, e.g. s<millis>_3.wav for
            // the fourth entry.
            val fayl = "s${System.currentTimeMillis()}_$i.wav"
            val wav = Base64.decode(z.getString("wav"), Base64.NO_WRAP)
            // Own-voice entries go straight into the Bank folder and reach Bank in one batch after
            // the loop.
            if (z.optBoolean("svoya")) {
                File(Bank.papka(c), fayl).writeBytes(wav)
                svoi += Bank.Zapis(z.getString("tekst"), z.getString("pol"), z.optString("nastr", Bank.SPOK), fayl)
                z.optJSONObject("golos")?.let { golosa.put(z.getString("pol"), it) }
                continue
            }
            // Any pol other than Bank.O_M is filed under Bank.ZH.
            val pol = if (z.optString("pol") == Bank.O_M) Bank.M else Bank.ZH
            val papka = File(Bank.papka(c), "obshchiy/$pol").apply { mkdirs() }
            val indeks = File(papka, "index.json")
            // A missing or unreadable index starts fresh with an empty zapisi array; the index is
            // reread and rewritten for each entry.
            val j = try { JSONObject(indeks.readText()) } catch (e: Exception) { JSONObject().put("zapisi", JSONArray()) }
            File(papka, fayl).writeBytes(wav)
            j.getJSONArray("zapisi").put(JSONObject().put("tekst", z.getString("tekst")).put("nastr", z.optString("nastr")).put("fayl", fayl))
            indeks.writeText(j.toString())
        }
        if (svoi.isEmpty()) return
        // Принятые не уходят обратно.
        dobavitVNabor(c, "svz_otpr", svoi.map { it.fayl })
        Bank.dobavitIzSvyazki(c, svoi, golosa)
    }

    fun skrytDlyaVsekh(c: Context, tekst: String, skryt: Boolean) {
        // Only hiding is shared; unhiding sends nothing.
        if (!skryt) return
        dobavitVNabor(c, "svz_skryt", listOf(tekst))
        posleIzmeneniya(c)
    }

    /** Запись общего голоса уходит и в общий набор. */
    fun vObshchiy(c: Context, z: Bank.Zapis) {
        dobavitVNabor(c, "svz_obshchie", listOf(z.fayl))
        posleIzmeneniya(c)
    }

    /** Неозвученные фразы уходят заявкой со следующим обменом. */
    fun avtoZayavka(c: Context) { if (svyazano(c)) sinhrSvyazkiFon(c) }

    /**
     * Read at every exchange and sent as brat_ot_vedushchego.
     */
    fun bratOtVedushchego(c: Context) = prefs(c).getBoolean("brat_ot_vedushchego", false)
    fun zapisatBratOtVedushchego(c: Context, v: Boolean) = prefs(c).edit().putBoolean("brat_ot_vedushchego", v).apply()

    private var slushatel: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /** Изменилась настройка, которая переходит между телефонами, — обменяться. */
    fun slushatNastroyki(c: Context) {
        // Registered once per process. SharedPreferences holds listeners weakly, so this field
        // keeps it alive.
        if (slushatel != null) return
        val app = c.applicationContext
        // Any change to a KLYUCHI key, including those obmen writes from peer settings, stamps
        // svz_izmeneno and starts another exchange.
        slushatel = SharedPreferences.OnSharedPreferenceChangeListener { _, k -> if (k in KLYUCHI) posleIzmeneniya(app) }
        prefs(app).registerOnSharedPreferenceChangeListener(slushatel)
    }
}
