/*
 * Keeps the app's bank of phrases and voice recordings, both on disk and in memory. It merges the
 * built-in and server phrase catalogs and stores recordings as WAV files with a JSON index in the
 * bank folder. It also ties voices (own, built-in from assets, and shared) to their recordings.
 * Reads go through volatile caches that are filled lazily and replaced on save, and every change
 * bumps the Compose counter izmeneniya. Playback runs through nayti, which matches a sentence to
 * today's voice, loads the WAVs and joins them. Recording runs through nachatZapis, obrabotat,
 * pisatWav and sokhranit, with the result posted to the main thread.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Банк фраз и записанных голосов.
 *
 * Записи лежат в filesDir/bank/:
 *   index.json  — { "zapisi": [ {tekst, klyuch, pol, nastr, fayl}, ... ], "svoi": [ ... ] }
 *   <имя>.wav   — 16-бит моно, CHASTOTA_ZAPISI
 */
object Bank {

    /** ID особых голосов. */
    const val M = "m"
    /**
     * Default value of Golos.pol, and the fallback that polGolosa returns for unknown ids.
     */
    const val ZH = "zh"
    /**
     * golos returns this id when nothing is saved and no built-in voice exists; nayti returns null
     * for it, so nothing is played.
     */
    const val VYKL = "vykl"
    /** Общие голоса («тестировщики»). */
    const val O_ZH = "o_zh"
    const val O_M = "o_m"

    /** Настроения записей. */
    const val LYUBAYA = "lyubaya"   // любая: подходит запись с любым настроением
    /**
     * Default nastr for built-in and shared records whose JSON has no "nastr".
     */
    const val SPOK = "spok"
    const val BODRO = "bodro"

    /** Частота записи микрофона, Гц. */
    const val CHASTOTA_ZAPISI = 22050
    const val EKRAN_ZAPISI = false

    /**
     * id is the value that Zapis.pol refers to; vstroennyy is true only for voices found under
     * assets/golosa.
     */
    data class Golos(
        val id: String,
        val imya: String,
        val vstroennyy: Boolean = false,
        val pol: String = ZH,
    )

    /** Раздел каталога фраз. */
    data class Razdel(
        val imya: String,
        val frazy: List<String>,
        val poZhelaniyu: Boolean,   // необязательный раздел
        val istochnik: String,      // по умолчанию "dela"
        val kogda: Map<String, String> = emptyMap(),  // фраза → значение «kogda»
    )

    /**
     * fayl is relative to the bank folder, or to assets when vstroennaya is true; klyuch is
     * recomputed on every access, so it follows the current Pomoshchnik.imya.
     */
    data class Zapis(
        val tekst: String,
        val pol: String,     // id голоса
        val nastr: String,   // настроение
        val fayl: String,
        val vstroennaya: Boolean = false,   // файл лежит в assets
    ) { val klyuch: String get() = Bank.klyuch(tekst) }

    /**
     * Unbounded memo for klyuch; it is never cleared, so each distinct text and name pair stays
     * for the life of the process.
     */
    private val klyuchKesh = ConcurrentHashMap<String, String>()

    /** Ключ сопоставления: podgotovit → строчные → ё→е, без пунктуации, пробелы схлопнуты. */
    fun klyuch(t: String): String {
        // The name is part of the cache key because {imya} is substituted before normalizing, so
        // the same text gives different keys under different names.
        val kesh = t + "\u0000" + Pomoshchnik.imya
        klyuchKesh[kesh]?.let { return it }
        // Example, assuming podgotovit leaves the text unchanged: "Ёлка,  ну!" is lowercased, ё
        // becomes е, punctuation becomes spaces, runs of spaces collapse, and the result is "елка
        // ну".
        val chisto = Proiznoshenie.podgotovit(t.replace("{imya}", Pomoshchnik.imya))
            .lowercase(Locale.ROOT)
            .replace("ё", "е")
            .replace(Regex("[^\\p{L}\\p{N} ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // If another thread stored a value first, putIfAbsent returns that value, so all callers
        // get the same string.
        return klyuchKesh.putIfAbsent(kesh, chisto) ?: chisto
    }

    var oknoIzUvedomleniya by mutableStateOf(false)

    /**
     * Incremented after every write in this object so that Compose readers recompose; the private
     * setter keeps all changes inside Bank.
     */
    var izmeneniya by mutableIntStateOf(0)
        private set

    /**
     * razdely merges this file over the built-in catalog whenever the file exists.
     */
    fun serverKatalog(c: Context) = File(papka(c), "frazy-server.json")

    /** Сбросить кэш каталога. */
    fun perechitatKatalog() { katalogKesh = null; izmeneniya++ }

    /** Каталог: встроенный (assets) + серверный файл. */
    fun razdely(c: Context): List<Razdel> {
        // The merged list is reused until perechitatKatalog clears it; hiding phrases does not
        // clear it, because razdelyBezSkrytyh filters afterwards.
        katalogKesh?.let { return it }
        // A missing or malformed assets file gives an empty built-in catalog instead of an
        // exception.
        val vstroennye = try {
            val s = c.assets.open("frazy.json").bufferedReader().readText()
            razobrat(s)
        } catch (e: Exception) {
            emptyList()
        }
        // An absent server file or one that fails to parse gives an empty list.
        val servernye = (try {
            val iskhodnaya = serverKatalog(c)
            if (iskhodnaya.exists()) razobrat(iskhodnaya.readText()) else null
        } catch (e: Exception) {
            null
        }) ?: emptyList()
        // Разделы с одинаковым именем сливаются: фразы без повторов, «kogda» сервера важнее.
        val sluzhebnoe = servernye.map { it.imya }.toSet()
        // Server sections come first, in server order, followed by built-in sections not on the
        // server. Example: server A{x,y} and built-in A{y,z}, B give A{x,y,z}, B. Because the maps
        // are added as vstroennyyRazdel + sv, the server's kogda wins for a phrase present in
        // both.
        val vse = servernye.map { sv ->
            val vstroennyyRazdel = vstroennye.firstOrNull { it.imya == sv.imya }
            if (vstroennyyRazdel == null) sv else sv.copy(
                frazy = (sv.frazy + vstroennyyRazdel.frazy).distinct(),
                kogda = vstroennyyRazdel.kogda + sv.kogda,
            )
        } + vstroennye.filter { it.imya !in sluzhebnoe }
        // The cache is set without a lock, so two threads may both build the list; both build it
        // from the same files.
        katalogKesh = vse
        return vse
    }

    /**
     * Expects {"razdely":[{"razdel","frazy":[{"t","kogda"?}],"po_zhelaniyu"?,"istochnik"?}]}. A
     * missing razdely, frazy, razdel or t throws, and the caller then drops the whole source.
     */
    private fun razobrat(s: String): List<Razdel> {
        val razdely = JSONObject(s).getJSONArray("razdely")
        return List(razdely.length()) { n ->
            val o = razdely.getJSONObject(n)
            val frazyJson = o.getJSONArray("frazy")
            Razdel(
                imya = o.getString("razdel"),
                frazy = List(frazyJson.length()) { frazyJson.getJSONObject(it).getString("t") },
                poZhelaniyu = o.optBoolean("po_zhelaniyu"),
                istochnik = o.optString("istochnik", "dela"),
                // Фразы без «kogda» в карту не попадают.
                kogda = (0 until frazyJson.length()).mapNotNull { n ->
                    val frazaJson = frazyJson.getJSONObject(n)
                    // optString returns "" for an absent key, which is why the empty check below
                    // excludes it.
                    val v = frazaJson.optString("kogda")
                    if (v.isNotEmpty()) frazaJson.getString("t") to v else null
                }.toMap(),
            )
        }
    }

    /** Скрытые фразы. Они остаются в каталоге, но не показываются. */
    fun skrytye(c: Context): Set<String> =
        prefs(c).getStringSet("bank_skryto", emptySet())!!

    /**
     * Writes a new set built from the stored one plus the text, rather than mutating the set that
     * SharedPreferences returned; hiding an already hidden text leaves the set the same.
     */
    fun skryt(c: Context, tekst: String) {
        prefs(c).edit().putStringSet("bank_skryto", skrytye(c) + tekst).apply()
        izmeneniya++
        BankSet.skrytDlyaVsekh(c, tekst, true)
    }

    /**
     * Mirror of skryt: removes the exact text and passes false to BankSet.
     */
    fun vernutSkrytuyu(c: Context, tekst: String) {
        prefs(c).edit().putStringSet("bank_skryto", skrytye(c) - tekst).apply()
        izmeneniya++
        BankSet.skrytDlyaVsekh(c, tekst, false)
    }

    /** Каталог без скрытых фраз и без разделов, опустевших целиком. */
    fun razdelyBezSkrytyh(c: Context): List<Razdel> {
        // With nothing hidden, the cached catalog is returned without copying.
        val skryto = skrytye(c)
        if (skryto.isEmpty()) return razdely(c)
        // Hidden phrases are matched by exact text, not by klyuch.
        return razdely(c)
            .map { r -> r.copy(frazy = r.frazy.filterNot { it in skryto }) }
            .filter { it.frazy.isNotEmpty() }
    }

    /** Все фразы каталога, включая необязательные. */
    fun vseFrazy(c: Context): List<String> = razdely(c).flatMap { it.frazy }

    // Учёт произнесённых фраз, для которых нет записи.
    private fun neozvFayl(c: Context) = File(papka(c), "neozvucheno.json")

    /**
     * Locks on the Bank object, the same monitor as sokhranit, so concurrent read-modify-write of
     * the counts file is serialized.
     */
    @Synchronized
    fun otmetitNeozvuchennoe(c: Context, predlozhenie: String) {
        val p = predlozhenie.trim()
        // Ignores texts shorter than 3 characters and texts whose key is empty, such as pure
        // punctuation.
        if (p.length < 3 || klyuch(p).isEmpty()) return
        // A missing or corrupt counts file starts a fresh object.
        val o = try { JSONObject(neozvFayl(c).readText()) } catch (e: Exception) { JSONObject() }
        o.put(p, o.optInt(p) + 1)
        // И каждую часть через запятую по отдельности.
        for (kl in p.split(Regex(",\\s*")).map { it.trim(' ', '.', '!', '?') }) {
            // Example: "Купить хлеб, молоко." counts the whole string, "Купить хлеб" and "молоко".
            // Without a comma, the only part equals p and is not counted twice.
            if (kl.length >= 2 && kl != p) o.put(kl, o.optInt(kl) + 1)
        }
        // Above 400 keys, the least frequent ones are removed until 400 remain; for example, 403
        // keys lose their 3 lowest counts, and ties keep the key iteration order.
        if (o.length() > 400) {  // потолок: храним частые, редкие выбрасываем
            o.keys().asSequence().toList()
                .sortedBy { o.optInt(it) }
                .take(o.length() - 400)
                .forEach { o.remove(it) }
        }
        neozvFayl(c).writeText(o.toString())
        BankSet.avtoZayavka(c)
    }

    fun neozvuchennye(c: Context): List<Pair<String, Int>> {
        // With no counts file, the result is empty.
        val o = try { JSONObject(neozvFayl(c).readText()) } catch (e: Exception) { return emptyList() }
        // Уже записанное сегодняшним голосом не показываем.
        val znaet = zapisiGolosa(c, golosSegodnya(c)).map { it.klyuch }.toSet()
        // Items are compared by klyuch, so a recording that differs only in case or punctuation
        // still hides an entry; the result is sorted by count, highest first.
        return o.keys().asSequence()
            .map { it to o.optInt(it) }
            .filter { klyuch(it.first) !in znaet }
            .sortedByDescending { it.second }
            .toList()
    }

    /**
     * Keys are removed by exact stored text; with no file there is nothing to forget and nothing
     * is written.
     */
    fun zabytNeozvuchennoe(c: Context, frazy: Collection<String>) {
        val o = try { JSONObject(neozvFayl(c).readText()) } catch (e: Exception) { return }
        frazy.forEach { o.remove(it) }
        neozvFayl(c).writeText(o.toString())
        izmeneniya += 1
    }

    // --- Голоса ---
    private fun golosaFayl(c: Context) = File(papka(c), "golosa.json")

    // Встроенные голоса: id «p_<папка>» → (имя, записи).
    private val vstroennyePol = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var katalogKesh: List<Razdel>? = null
    /**
     * Filled on the first call of vstroennye; no method here resets it.
     */
    @Volatile private var vstroennyeKesh: Map<String, Pair<String, List<Zapis>>>? = null
    /**
     * Each subfolder of assets/golosa needs an index.json with "zapisi"; a folder that fails to
     * parse is skipped. The voice id is "p_" plus the folder name.
     */
    private fun vstroennye(c: Context): Map<String, Pair<String, List<Zapis>>> {
        vstroennyeKesh?.let { return it }
        return (c.assets.list("golosa") ?: emptyArray())
            .map { it.substringBefore("/") }.distinct()
            .mapNotNull { papka ->
                try {
                    val o = JSONObject(c.assets.open("golosa/$papka/index.json").bufferedReader().readText())
                    val spisok = o.getJSONArray("zapisi")
                    val id = "p_$papka"
                    // Side effect that golosa relies on: vstroennyePol is filled only here, and
                    // golosa calls vstroennye before checking it.
                    if (o.optString("pol") == M) vstroennyePol += id
                    id to (o.optString("imya", papka) to List(spisok.length()) { n ->
                        val z = spisok.getJSONObject(n)
                        // Paths get the assets prefix and vstroennaya=true, so zvukZapisi opens
                        // them from assets instead of the bank folder.
                        Zapis(z.getString("tekst"), id, z.optString("nastr", SPOK),
                            "golosa/$papka/${z.getString("fayl")}", true)
                    })
                } catch (e: Exception) {
                    null
                }
            }.toMap().also { vstroennyeKesh = it }
    }

    /**
     * Result order is built-in voices, then the two shared ones, then the two standard ones, then
     * the remaining own voices. Each golosa.json value is either an object {imya, pol} or a plain
     * string name.
     */
    fun golosa(c: Context): List<Golos> {
        val svoi = try {
            val j = JSONObject(golosaFayl(c).readText())
            j.keys().asSequence().toList().map {
                val nabor = j.optJSONObject(it)
                if (nabor != null)
                    Golos(it, nabor.optString("imya", it), pol = nabor.optString("pol", ZH))
                else Golos(it, j.getString(it), pol = if (it == M) M else ZH)  // значение — просто имя
            }
        } catch (e: Exception) {
            emptyList()
        }
        // The standard voices are always listed, even when golosa.json is missing.
        val shtatnye = listOf(Golos(ZH, "Мой женский"), Golos(M, "Мой мужской", pol = M))
        // Штатным голосам — имя из файла, а пол свой.
        val shtatnyeSImenami = shtatnye.map { s -> svoi.firstOrNull { it.id == s.id }?.copy(pol = s.pol) ?: s }
        val karta = vstroennye(c)
        // A golosa.json entry with the same id overrides the built-in name; pol comes from
        // vstroennyePol.
        val vstroennye = karta.map { (id, vg) ->
            Golos(id, golosaImya(svoi, id, vg.first), vstroennyy = true,
                pol = if (id in vstroennyePol) M else ZH)
        }
        val obshchie = listOf(Golos(O_ZH, "Общий женский (тестировщики)"),
                              Golos(O_M,  "Общий мужской (тестировщики)", pol = M)).map { it.copy(imya = golosaImya(svoi, it.id, it.imya)) }
        // The filter keeps ids that are already listed from appearing twice.
        val vse = vstroennye + obshchie + shtatnyeSImenami + svoi.filter {
            it.id != M && it.id != ZH &&
                it.id !in karta.keys && obshchie.none { o -> o.id == it.id }
        }
        return vse
    }

    /**
     * A missing or blank stored name falls back to zapasnoe.
     */
    private fun golosaImya(svoi: List<Golos>, id: String, zapasnoe: String): String =
        svoi.firstOrNull { it.id == id }?.imya?.takeIf { it.isNotBlank() } ?: zapasnoe

    /**
     * The id is "g" plus the current millis in base 36; an empty or blank name becomes "Новый
     * голос".
     */
    fun dobavitGolos(c: Context, imya: String, pol: String = ZH): String {
        val j = try { JSONObject(golosaFayl(c).readText()) } catch (e: Exception) { JSONObject() }
        val id = "g" + System.currentTimeMillis().toString(36)
        j.put(id, JSONObject().put("imya", imya.trim().ifEmpty { "Новый голос" }).put("pol", pol))
        // Writes golosa.json, bumps izmeneniya and then calls BankSet.posleIzmeneniya.
        golosaFayl(c).writeText(j.toString()); izmeneniya++; BankSet.posleIzmeneniya(c)
        return id
    }
    /**
     * The entry is replaced whole. For a built-in or shared voice this creates an entry that
     * golosaImya then uses as the display name.
     */
    fun pereimenovatGolos(c: Context, id: String, imya: String) {
        val j = try { JSONObject(golosaFayl(c).readText()) } catch (e: Exception) { JSONObject() }
        // Пол сохраняем, иначе переименование затёрло бы ключ «pol».
        j.put(id, JSONObject().put("imya", imya.trim()).put("pol", polGolosa(c, id)))
        golosaFayl(c).writeText(j.toString()); izmeneniya++; BankSet.posleIzmeneniya(c)
    }

    /** Новый голос из готовых записей.
     *  zapisiIzvne: (текст, настроение, wav-байты). */
    fun importirovat(c: Context, imya: String, zapisiIzvne: List<Triple<String, String, ByteArray>>): String {
        // The voice is created first so that its id can go into the file names and into Zapis.pol.
        val id = dobavitGolos(c, imya)
        val iz = zapisiIzvne.mapIndexed { n, (tekst, nastr, bytes) ->
            val fail = "z${System.currentTimeMillis()}_${n}_$id.wav"
            File(papka(c), fail).writeBytes(bytes)
            Zapis(tekst, id, nastr, fail)
        }
        // Records are appended to the index, and sinhr keeps its default of true.
        synchronized(this) { sokhranit(c, zapisi(c) + iz, svoi(c)) }
        return id
    }

    /** Записи общего голоса. Лежат в папке банка: obshchiy/{m,zh}/. */
    fun obshchieZapisi(c: Context, id: String): List<Zapis> {
        val pol = if (id == O_M) M else ZH
        return try {
            val s = File(papka(c), "obshchiy/$pol/index.json").readText()
            val a = JSONObject(s).getJSONArray("zapisi")
            // Entries whose WAV file is missing are dropped; any read or parse error gives an
            // empty list. These records are not vstroennaya, so they load from the bank folder.
            List(a.length()) { a.getJSONObject(it) }
                .filter { File(papka(c), "obshchiy/$pol/${it.getString("fayl")}").exists() }
                .map { z -> Zapis(z.getString("tekst"), id, z.optString("nastr", SPOK),
                                  "obshchiy/$pol/${z.getString("fayl")}") }
        } catch (e: Exception) {
            emptyList()
        }
    }
    /**
     * Calls golosa, which re-reads golosa.json on each call; an unknown id gives M only when it
     * equals M.
     */
    fun polGolosa(c: Context, id: String): String = when (id) {
        VYKL -> ZH
        else -> golosa(c).firstOrNull { it.id == id }?.pol ?: if (id == M) M else ZH
    }
    fun muzhskoy(c: Context, id: String) = polGolosa(c, id) == M
    /** Записи голоса: свои, для общих голосов — ещё общий набор, и встроенные
     *  без повторов по ключу. */
    fun zapisiGolosa(c: Context, id: String): List<Zapis> {
        // Order is own records, then the shared set, then built-ins. A built-in is dropped when
        // its key is already covered, so an own recording of a phrase replaces the built-in one.
        val svoi = zapisi(c).filter { it.pol == id }
        val obshchie = if (id == O_ZH || id == O_M) obshchieZapisi(c, id) else emptyList()
        val svoe = svoi + obshchie
        val zanyt = svoe.mapTo(HashSet()) { it.klyuch }
        val vstroennye = vstroennye(c)[id]?.second.orEmpty()
            .filter { it.klyuch !in zanyt }
        return svoe + vstroennye
    }

    // --- День недели → голос. Пустой день — голос из настроек.
    fun golosNaDen(c: Context, den: Int): String =
        prefs(c).getString("bank_den_$den", "") ?: ""
    fun zapisatGolosNaDen(c: Context, den: Int, id: String) =
        prefs(c).edit().putString("bank_den_$den", id).apply()
    /** Голос на сегодня. */
    fun golosSegodnya(c: Context): String =
        golosNaDen(c, LocalDate.now().dayOfWeek.value).ifEmpty { golos(c) }

    // --- Новые фразы каталога ---
    fun novye(c: Context): Set<String> {
        // null means the seen-set was never initialized, which is different from an empty set.
        val vidno = prefs(c).getStringSet("bank_vidno", null)
        // Only non-optional sections count, compared by key.
        val vse = razdely(c).filter { !it.poZhelaniyu }.flatMap { it.frazy }.map { klyuch(it) }.toSet()
        return if (vidno == null) {
            // Первый запуск: виденным считается записанное, а без записей — весь каталог.
            val zapisannye = zapisi(c).map { it.klyuch }.toSet()
            prefs(c).edit().putStringSet("bank_vidno", zapisannye.ifEmpty { vse }).apply()
            if (zapisannye.isEmpty()) emptySet() else vse - zapisannye
        } else vse - vidno
    }

    /**
     * Unlike novye, this also marks optional sections as seen; izmeneniya is not bumped.
     */
    fun otmetitVidennye(c: Context) {
        val tekushchie = prefs(c).getStringSet("bank_vidno", emptySet())!!
        prefs(c).edit().putStringSet("bank_vidno", tekushchie + vseFrazy(c).map { klyuch(it) }).apply()
    }

    // --- Настройки ---
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
    /**
     * The fallback is the first built-in voice in asset listing order, then VYKL.
     */
    fun golos(c: Context): String = prefs(c).getString("bank_golos", null)
        ?: vstroennye(c).keys.firstOrNull()
        ?: VYKL

    fun intonaciya(c: Context): String = prefs(c).getString("bank_inton", LYUBAYA) ?: LYUBAYA
    /**
     * Voice and mood are written in one apply.
     */
    fun zapisatNastroyki(c: Context, golos: String, inton: String) {
        prefs(c).edit().putString("bank_golos", golos).putString("bank_inton", inton).apply()
    }

    // --- Папка и индекс ---
    fun papka(c: Context): File = File(c.filesDir, "bank").apply { mkdirs() }
    private fun indeks(c: Context) = File(papka(c), "index.json")

    /**
     * Pair of records and own texts; null until the first read.
     */
    @Volatile private var kesh: Pair<List<Zapis>, List<String>>? = null

    /**
     * A missing or corrupt index gives empty lists, and that empty result is cached too. A file
     * that appears later is not seen until sokhranit or vosstanovit replaces the cache.
     */
    private fun chitat(c: Context): Pair<List<Zapis>, List<String>> {
        kesh?.let { return it }
        val chit: Pair<List<Zapis>, List<String>> = try {
            val o = JSONObject(indeks(c).readText())
            val za = o.optJSONArray("zapisi") ?: JSONArray()
            val sv = o.optJSONArray("svoi") ?: JSONArray()
            val zapisi = List(za.length()) { n ->
                val z = za.getJSONObject(n)
                // The "klyuch" stored in the file is not read; Zapis recomputes it.
                Zapis(z.getString("tekst"), z.getString("pol"),
                      z.getString("nastr"), z.getString("fayl"))
            }
            val svoi = List(sv.length()) { sv.getString(it) }
            zapisi to svoi
        } catch (e: Exception) {
            emptyList<Zapis>() to emptyList()
        }
        kesh = chit
        return chit
    }

    /** Добавить записи из связки; golosaSvyazki — её голоса (id → описание),
     *  уже известные голоса не затираются. */
    fun dobavitIzSvyazki(c: Context, novye: List<Zapis>, golosaSvyazki: JSONObject?) {
        // Voice descriptions are merged key by key; ids already in golosa.json keep their entries.
        golosaSvyazki?.let {
            val o = try { JSONObject(golosaFayl(c).readText()) } catch (e: Exception) { JSONObject() }
            it.keys().forEach { k -> if (!o.has(k)) o.put(k, it.get(k)) }
            golosaFayl(c).writeText(o.toString())
        }
        // sinhr=false skips BankSet.posleIzmeneniya; records are appended as given, without a
        // duplicate check.
        synchronized(this) { sokhranit(c, zapisi(c) + novye, svoi(c), sinhr = false) }
    }

    /**
     * The lists are built by the caller, which holds the same lock while it reads and saves them,
     * so two changes at once cannot overwrite each other.
     */
    @Synchronized
    private fun sokhranit(c: Context, zapisi: List<Zapis>, svoi: List<String>, sinhr: Boolean = true) {
        val o = JSONObject()
        // klyuch is written for readers of the file; chitat ignores it.
        o.put("zapisi", JSONArray(zapisi.map { z ->
            JSONObject().put("tekst", z.tekst).put("klyuch", z.klyuch)
                        .put("pol", z.pol).put("nastr", z.nastr).put("fayl", z.fayl)
        }))
        o.put("svoi", JSONArray(svoi))
        indeks(c).writeText(o.toString(1))
        // The cache is replaced with the saved lists, so the file is not re-read.
        kesh = zapisi to svoi
        izmeneniya++
        if (sinhr) BankSet.posleIzmeneniya(c)
    }

    /** Заменить индекс записей присланным JSON. */
    fun vosstanovit(c: Context, indeksJson: String) {
        // The text is not validated here. The next chitat parses it and falls back to empty lists
        // if it fails. WAV files are left untouched.
        indeks(c).writeText(indeksJson)
        kesh = null
        izmeneniya++
    }

    fun zapisi(c: Context): List<Zapis> = chitat(c).first
    fun svoi(c: Context): List<String> = chitat(c).second

    // --- Свои тексты ---
    fun dobavitSvoyu(c: Context, tekst: String) {
        // Trims the text and ignores empty input and texts already present.
        val t = tekst.trim()
        synchronized(this) { if (t.isNotEmpty() && t !in svoi(c)) sokhranit(c, zapisi(c), svoi(c) + t) }
    }

    /**
     * Removes the own text and every record whose text matches exactly.
     */
    fun ubratSvoyu(c: Context, tekst: String) =
        synchronized(this) { sokhranit(c, zapisi(c).filter { it.tekst != tekst }, svoi(c) - tekst) }

    /**
     * The file path is relative to the bank folder; the record is removed from the index by
     * data-class equality.
     */
    fun udalit(c: Context, z: Zapis) {
        File(papka(c), z.fayl).delete()
        synchronized(this) { sokhranit(c, zapisi(c) - z, svoi(c)) }
    }

    /** Сколько обязательных фраз из «dela» уже записано — и сколько их всего. */
    fun zapisano(c: Context): Pair<Int, Int> {
        // Records of any voice count. Example: 10 distinct required keys from "dela" with 7
        // recorded gives (7, 10).
        val zanyt = zapisi(c).mapTo(HashSet()) { it.klyuch }
        val vse = razdely(c).filter { !it.poZhelaniyu && it.istochnik == "dela" }
            .flatMap { it.frazy }.map { klyuch(it) }.distinct()
        return vse.count { it in zanyt } to vse.size
    }

    // --- Поиск записи ---
    fun nayti(c: Context, predlozhenie: String): Pair<FloatArray, Int>? {
        val golos = golosSegodnya(c)
        if (golos == VYKL) return null
        val zapisi = zapisiGolosa(c, golos)
        if (zapisi.isEmpty()) return null

        // Вся фраза — целиком.
        naytiOdna(zapisi, c, predlozhenie)?.let { return zvukZapisi(c, it) }
        // Составная фраза режется по запятым; часть без записи делится по последнему « в ».
        val chasti = predlozhenie.split(Regex(",\\s*"))
            .filter { klyuch(it).isNotEmpty() }
        val naydennye = mutableListOf<Zapis>()
        for (ch in chasti) {
            val z = naytiOdna(zapisi, c, ch)
            if (z != null) { naydennye += z; continue }
            // Example: "купить молоко в магазине" splits into "купить молоко" and "в магазине";
            // the right piece keeps "в". A missing " в " or one at index 0 gives null.
            val i = ch.lastIndexOf(" в ")
            if (i <= 0) return null
            naydennye += naytiOdna(zapisi, c, ch.substring(0, i)) ?: return null
            naydennye += naytiOdna(zapisi, c, ch.substring(i + 1)) ?: return null
        }
        // A single found part would just be the whole sentence, which already failed above, so at
        // least two pieces are required.
        if (naydennye.size < 2) return null
        val zvuki = naydennye.mapNotNull { zvukZapisi(c, it) }
        // Every piece must load and all must share one sample rate; otherwise there is no result.
        if (zvuki.size != naydennye.size || zvuki.map { it.second }.distinct().size != 1) return null
        // Между частями — пауза 0,12 с.
        val pauza = FloatArray(zvuki[0].second * 12 / 100)
        // The same pause array is placed between each pair of pieces; it is only read.
        val kuski = zvuki.flatMapIndexed { n, z -> if (n == 0) listOf(z.first) else listOf(pauza, z.first) }
        val out = FloatArray(kuski.sumOf { it.size })
        var poz = 0
        for (k in kuski) { k.copyInto(out, poz); poz += k.size }
        return out to zvuki[0].second
    }

    /** Случайная запись фразы с учётом интонации; если такой интонации нет — любая. */
    private fun naytiOdna(zapisi: List<Zapis>, c: Context, predlozhenie: String): Zapis? {
        // Variants are matched by key. When the mood is not LYUBAYA and no variant has it, any
        // variant is picked at random.
        val klyuch = klyuch(predlozhenie)
        val variant = zapisi.filter { it.klyuch == klyuch }
        if (variant.isEmpty()) return null
        val inton = intonaciya(c)
        return variant.filter { inton == LYUBAYA || it.nastr == inton }.ifEmpty { variant }.random()
    }

    /** Записать фразу с микрофона; итог приходит в gotovo в главном потоке. */
    fun nachatZapis(
        c: Context, tekst: String, pol: String, nastr: String,
        nachalo: () -> Unit = {},          // микрофон включён
        gotovo: (Boolean, String) -> Unit,
    ) {
        // A second call while recording returns without ever calling gotovo.
        if (pishem) return
        pishem = true
        idetZapis = true
        // Set for the whole recording and cleared when the worker ends, on success or on error.
        Sluh.pauza = true
        val app = c.applicationContext
        val osnova = Handler(Looper.getMainLooper())
        // Запись идёт в отдельном потоке, итог передаётся в главный.
        val potok = Thread {
            var itog = false to "Микрофон не включился"
            var rekorder: AudioRecord? = null   // отпускается и тогда, когда запись не удалась
            try {
                Thread.sleep(400)
                val ln = AudioRecord.getMinBufferSize(
                    CHASTOTA_ZAPISI, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // The buffer is at least 4096 bytes, and AudioRecord gets twice that.
                val bufSize = maxOf(ln, 4096)
                val rek = AudioRecord(
                    MediaRecorder.AudioSource.MIC, CHASTOTA_ZAPISI,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2).also { rekorder = it }
                if (rek.state == AudioRecord.STATE_INITIALIZED) {
                    // 20 s at 22050 Hz is 441000 samples.
                    val max = CHASTOTA_ZAPISI * 20     // не больше 20 с
                    val vse = ShortArray(max)
                    val kadr = ShortArray(2048)
                    rek.startRecording()
                    osnova.post { nachalo() }
                    // The tail is 22050*35/100 = 7717 samples that keep recording after
                    // ostanovitZapis.
                    var poz = 0; var ost = CHASTOTA_ZAPISI * 35 / 100   // после остановки — ещё 0,35 с
                    // The loop runs while recording or while tail remains, and stops early when
                    // the buffer is full.
                    while ((pishem || ost > 0) && poz < vse.size) {
                        val n = rek.read(kadr, 0, kadr.size)
                        if (n > 0) {
                            // Copies only as many samples as fit in the buffer.
                            val skolko = minOf(n, vse.size - poz)
                            kadr.copyInto(vse, poz, 0, skolko)
                            poz += skolko
                            if (!pishem) ost -= n
                        }
                    }
                    rek.stop(); rek.release()
                    itog = sokhranitZapis(app, tekst, pol, nastr, vse, poz)
                }
            } catch (e: Throwable) {
                itog = false to "Ошибка записи: ${e.message}"
            }
            try { rekorder?.release() } catch (_: Throwable) {}
            // The flags are reset on the worker before posting, which lets a new recording start.
            pishem = false
            idetZapis = false
            Sluh.pauza = false
            val (ok, t) = itog
            osnova.post { gotovo(ok, t) }
        }
        potok.start()
        zapisyvatel = potok
    }
    // Поток текущей записи.
    private var zapisyvatel: Thread? = null

    /**
     * Written by ostanovitZapis from another thread and read by the recording loop.
     */
    @Volatile private var pishem = false

    /** Остановить запись: после остановки дописывается короткий хвост. */
    fun ostanovitZapis() { pishem = false }
    /**
     * Stays true through the tail and until the worker ends, while pishem turns false as soon as
     * recording is stopped.
     */
    @Volatile var idetZapis = false
    fun pishemSeychas() = pishem

    private fun sokhranitZapis(
        c: Context, tekst: String, pol: String, nastr: String,
        vse: ShortArray, dlina: Int,
    ): Pair<Boolean, String> {
        val golos = obrabotat(vse, dlina, CHASTOTA_ZAPISI)
            ?: return false to "Ничего не слышно — запишите ещё раз, ближе к телефону"
        // The name is built from millis, pol and nastr and is relative to the bank folder.
        val imya = "z${System.currentTimeMillis()}_${pol}_${nastr}.wav"
        pisatWav(File(papka(c), imya), golos, CHASTOTA_ZAPISI)
        // {imya} is replaced in the stored text, so the record is tied to the name current at
        // recording time.
        val novaya = Zapis(tekst.replace("{imya}", Pomoshchnik.imya), pol, nastr, imya)
        synchronized(this) { sokhranit(c, zapisi(c) + novaya, svoi(c)) }
        // Запись общего голоса уходит и в общий набор.
        if (pol == O_ZH || pol == O_M) BankSet.vObshchiy(c, novaya)
        // Example: 33075 samples at 22050 Hz gives 1.5; format uses the default locale, so the
        // decimal separator may be a comma.
        return true to "Записано: %.1f с".format(golos.size.toFloat() / CHASTOTA_ZAPISI)
    }

    /** Обрезать тишину по краям, нормировать и сгладить края.
     *  null — ничего не слышно. */
    fun obrabotat(s: ShortArray, n: Int, chastota: Int): FloatArray? {
        if (n <= 0) return null
        // Scales 16-bit samples to the range -1..1.
        val obrazcy = FloatArray(n) { s[it] / 32768f }
        // Слишком тихо — записи нет.
        val peak = obrazcy.maxOf { abs(it) }.let { if (it < 0.02f) return null else it }
        // At 22050 Hz a window is 441 samples.
        val okno = chastota / 50    // 20 мс
        // Окна громче 3 % пика.
        val sloga = (0 until n / okno).filter { k ->
            (k * okno until (k + 1) * okno).maxOf { abs(obrazcy[it]) } > peak * 0.03f
        }
        if (sloga.isEmpty()) return null
        // Example at 22050 Hz: a first loud window of 10 starts at 4410 - 3307 = 1103. Both edges
        // are clamped to the buffer.
        val nachalo = maxOf(0, sloga.first() * okno - chastota * 15 / 100)       // 150 мс до
        val konec = minOf(n, (sloga.last() + 1) * okno + chastota * 25 / 100)   // 250 мс после
        val idet = konec - nachalo
        // At 22050 Hz the minimum is 4410 samples.
        if (idet < chastota / 5) return null            // короче 0,2 с
        // The gain brings the whole-buffer peak to 0.89.
        val usilenie = 0.89f / peak
        val out = FloatArray(idet) { obrazcy[nachalo + it] * usilenie }
        // Плавные края по 15 мс.
        val kray = minOf(chastota * 15 / 1000, idet / 4)
        for (k in 0 until kray) { val f = k.toFloat() / kray; out[k] *= f; out[idet - 1 - k] *= f }
        return out
    }

    /** WAV: 16 бит, моно. */
    fun pisatWav(f: File, x: FloatArray, chastota: Int) {
        // Writes the standard 44-byte PCM header: RIFF size 36+data, a 16-byte fmt chunk, format
        // 1, one channel, byte rate rate*2, block align 2, 16 bits. setLength(0) drops any old
        // content first.
        RandomAccessFile(f, "rw").use { f ->
            val pcm = x.size * 2
            f.setLength(0)
            f.writeBytes("RIFF"); f.i32(36 + pcm); f.writeBytes("WAVEfmt ")
            f.i32(16); f.i16(1); f.i16(1); f.i32(chastota); f.i32(chastota * 2); f.i16(2); f.i16(16)
            f.writeBytes("data"); f.i32(pcm)
            val b = ByteArray(pcm)
            for (n in x.indices) {
                // Samples are clamped, scaled by 32767 and written low byte first.
                val s = (x[n].coerceIn(-1f, 1f) * 32767).toInt()
                b[n * 2] = s.toByte(); b[n * 2 + 1] = (s shr 8).toByte()
            }
            f.write(b)
        }
    }
    // little-endian
    private fun RandomAccessFile.i32(v: Int) =
        write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
    private fun RandomAccessFile.i16(v: Int) =
        write(byteArrayOf(v.toByte(), (v shr 8).toByte()))

    /** Звук записи. null — файла нет или он не читается. */
    fun zvukZapisi(c: Context, z: Zapis): Pair<FloatArray, Int>? {
        // Assets records open from the APK, others from the bank folder; any failure gives null.
        if (z.vstroennaya) {
            return try {
                c.assets.open(z.fayl).use { razobratWav(it.readBytes()) }
            } catch (e: Exception) {
                null
            }
        }
        return chitatWav(File(papka(c), z.fayl))
    }
    fun chitatWav(f: File): Pair<FloatArray, Int>? =
        try { razobratWav(f.readBytes()) } catch (e: Exception) { null }

    /**
     * Assumes the 44-byte header that pisatWav writes: the rate is read from bytes 24 to 26, and
     * channels and bit depth are not checked. An odd final byte is ignored.
     */
    fun razobratWav(b: ByteArray): Pair<FloatArray, Int>? = try {
        val chastota = ((b[24].toInt() and 0xff) or ((b[25].toInt() and 0xff) shl 8) or
                ((b[26].toInt() and 0xff) shl 16))
        val n = (b.size - 44) / 2   // данные после 44-байтного заголовка
        val out = FloatArray(n) { i ->
            val s = ((b[44 + i * 2].toInt() and 0xff) or (b[45 + i * 2].toInt() shl 8)).toShort()
            s / 32768f
        }
        out to chastota
    } catch (e: Exception) {
        null
    }

    /** Уведомления пока не показываются. */
    fun uvedomit(c: Context, nomer: Int, zagolovok: String, tekst: String) = Unit

    fun uvedomitONovykh(c: Context) = Unit

    // --- Экспорт в ZIP ---
    fun eksport(c: Context, out: OutputStream) {
        ZipOutputStream(out).use { zip ->
            // Only files go in; the shared voices' subfolder stays out.
            (papka(c).listFiles() ?: return).filter { it.isFile }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.name))
                FileInputStream(f).use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
