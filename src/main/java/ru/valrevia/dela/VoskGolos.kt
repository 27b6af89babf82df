/*
 * Speaks text offline with downloaded Vosk ONNX models and handles downloading, checking and
 * deleting those models. skachat fetches each .gz file into a temporary .chast file and renames it
 * only after its unpacked size matches FAYLY, so est counts only complete files. sintez goes
 * through aktiven and then zagruzit, which builds one Dvizhok under the object's lock and caches
 * it until zakryt or udalit. Dvizhok turns a phrase into tokens, BERT vectors, dictionary phonemes
 * and then PCM. Slovar answers those dictionary lookups by binary search over memory-mapped files.
 */
package ru.valrevia.dela

import android.content.Context
import java.io.File
import java.io.FilterInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.zip.GZIPInputStream

// Синтез речи на телефоне моделями Vosk (ONNX): BERT читает текст целиком, дальше голос.
// Работает без сети, но модели нужно сначала скачать (файлы .gz, после распаковки
// проверяется размер).
object VoskGolos {

    /**
     * Stored as the choice in prefs, this value means Vosk is off even when the models are
     * present.
     */
    const val IRINA = "irina"      // голос по умолчанию, когда Vosk не выбран или не скачан
    const val ZH = "vosk_zh"
    const val M = "vosk_m"

    // примерный объём скачивания, МБ
    const val MB = 500
    // номера дикторов модели
    const val DIKTOR_ZH = 2
    const val DIKTOR_M = 3
    /**
     * Sample rate in Hz that sintez returns together with every PCM array.
     */
    const val CHASTOTA = 22050

    /**
     * Each file is fetched from this base as its name plus ".gz".
     */
    const val ADRES = "https://cdn.example/oazis/modeli/vosk-golos-v1/"

    // (имя, (настоящий размер, размер .gz)); 0 — размер не проверяется
    val FAYLY = listOf(
        "golos.onnx" to (179314533L to 159159387L),
        "bert.onnx" to (376458180L to 323190634L),
        "slovar.txt" to (96070019L to 15714134L),
        "slovar.idx" to (8151468L to 3427488L),
        "vocab.txt" to (1780720L to 597492L),
        "fonemy.txt" to (0L to 0L),
    )

    /**
     * Set only by skachat and cleared in its finally block; dlyaOtcheta reports it.
     */
    @Volatile var idet = false
        private set
    /**
     * Cached engine, written only under the object's lock in zagruzit and cleared by zakryt.
     */
    @Volatile private var dvizhok: Dvizhok? = null

    // скорость речи для синтеза
    var SKOROST = 1f

    /**
     * Text of the last load or synthesis result, added to the report in dlyaOtcheta.
     */
    @Volatile var posledneye = ""

    private fun prefs(c: Context) =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    /**
     * A stored choice always wins; without one, ZH is used if all models are present, otherwise
     * IRINA.
     */
    fun vybor(c: Context): String = prefs(c).getString("golos_vybor", null)
        ?: if (est(c)) ZH else IRINA

    fun vybrat(c: Context, v: String) {
        prefs(c).edit().putString("golos_vybor", v).apply()
        Rech.sbrositKesh()   // сбросить кеш речи после смены голоса
    }

    // включён ли сейчас вообще? И какой диктор
    fun aktiven(c: Context): Boolean = vybor(c) != IRINA && est(c)

    // true — мужской, false — женский, null — не Vosk
    fun muzhskoy(c: Context): Boolean? =
        if (aktiven(c)) vybor(c) == M else null

    // ── модель на месте ───────────────────────────────────────────────────────

    fun papka(c: Context) = File(c.filesDir, "vosk-golos-v1")

    /**
     * A file counts only if it exists and its length equals the expected unpacked size; a zero
     * size skips the length check, as for fonemy.txt.
     */
    fun est(c: Context): Boolean =
        FAYLY.all { (imya, p) ->
            val f = File(papka(c), imya)
            f.exists() && (p.first == 0L || f.length() == p.first)
        }

    /**
     * Returns null on success and a user-facing message otherwise; hod gets a percentage from 0 to
     * 100.
     */
    fun skachat(c: Context, hod: (Int) -> Unit): String? {
        // Checked and set under one lock, so a second caller never starts a parallel download.
        synchronized(this) { if (idet) return "Уже скачиваю"; idet = true }
        try {
            val pp = papka(c).apply { mkdirs() }
            // Progress counts compressed bytes, so the total is the sum of the .gz sizes, kept at
            // least 1 to avoid dividing by zero.
            val total = FAYLY.sumOf { it.second.second }.coerceAtLeast(1)
            var gotovo = 0L
            for ((imya, p) in FAYLY) {
                val fail = File(pp, imya)
                if (fail.exists() && (p.first == 0L || fail.length() == p.first)) {
                    // A file that is already valid adds its whole .gz size, so the percentage
                    // picks up where it would be; with half of the total done, hod gets 50.
                    gotovo += p.second; continue
                }
                // Unpacking goes into a .chast file, so a broken transfer never leaves a file
                // under its final name for est to accept.
                val nomer = imya + ".chast"
                val chast = File(pp, nomer)
                val conn = (URL(ADRES + imya + ".gz").openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 20000; readTimeout = 60000 }
                // The counter wraps the raw network stream before GZIP, so gotovo grows by
                // compressed bytes, matching total.
                val input = object : FilterInputStream(conn.inputStream) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        val r = super.read(b, off, len)
                        if (r > 0) { gotovo += r; hod(((gotovo * 100) / total).toInt().coerceAtMost(100)) }
                        return r
                    }
                }
                GZIPInputStream(input, 256 * 1024).use { gz ->
                    chast.outputStream().use { gz.copyTo(it, 256 * 1024) }
                }
                // The size check runs on the unpacked result; with a mismatch the part file is
                // removed and the loop stops without trying the remaining files.
                if (p.first == 0L || chast.length() == p.first) {
                    chast.renameTo(fail)
                } else {
                    chast.delete()
                    return "Файл $imya пришёл не целиком — попробуйте ещё раз (нужен интернет)."
                }
            }
            Sbor.sobytie(c, "vosk_skachan", "")
            // после скачивания Vosk становится выбором по умолчанию
            if (vybor(c) == IRINA) vybrat(c, ZH)
            return null
        } catch (e: Throwable) {
            // любой сбой скачивания возвращается текстом, приложение не падает
            Sbor.sobytie(c, "vosk_oshibka", "${e.javaClass.simpleName}: ${e.message}")
            return "Не скачалось: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs on success, on the early message return and on exceptions, so a later call can
            // start a new download.
            idet = false
        }
    }

    // удалить модель и вернуться к голосу Irina
    fun udalit(c: Context) {
        // The session is closed first, so no loaded engine stays in use after its folder is
        // deleted.
        zakryt()
        papka(c).deleteRecursively()
        if (vybor(c) != IRINA) vybrat(c, IRINA)
    }

    // ── сам сеанс ─────────────────────────────────────────────────────────────

    class Dvizhok(
        val seans: VoskSeans,
        val tok: VoskTekst.Tokenizer,
        // фонема → её номер
        val nomer: Map<String, Int>,
        val slovar: Slovar,
    ) {
        companion object {
            /**
             * Returns null when VoskOnnx.otkryt gives no session; read errors are thrown to the
             * caller.
             */
            fun otkryt(pp: File): Dvizhok? {
                val seans = VoskOnnx.otkryt(pp) ?: return null
                // Any read failure below closes the open session before zagruzit gets the error.
                return try {
                    // The line index in vocab.txt becomes the token id.
                    val tok = VoskTekst.Tokenizer(HashMap<String, Int>(130_000).also { m ->
                        File(pp, "vocab.txt").bufferedReader().useLines { строки ->
                            строки.forEachIndexed { i, sl -> m[sl] = i }
                        }
                    })
                    // Expects "phoneme<TAB>number" lines and skips lines without a tab; a bad
                    // number throws, which closes the session.
                    val nomer = File(pp, "fonemy.txt").readLines()
                        .filter { it.contains('\t') }
                        .associate { it.substringBefore('\t') to it.substringAfter('\t').trim().toInt() }
                    Dvizhok(seans, tok, nomer, Slovar(File(pp, "slovar.txt"), File(pp, "slovar.idx")))
                } catch (t: Throwable) { seans.close(); throw t }
            }
        }

        /**
         * Returns an empty array when nothing is left after text preparation, and sintez turns
         * that into null.
         */
        fun zvuk(fraza: String, diktor: Int, skorost: Float): FloatArray {
            val slova = VoskTekst.podgotovit(fraza).replace("—", "-").trim()
            if (slova.isEmpty()) return FloatArray(0)
            // знаки ударения токенизатору не нужны
            val (ids, wb) = tok.razobrat(slova.replace("+", ""))
            val vekt = seans.bert(wb)
            // Only the token positions chosen by vybrat are kept, giving the vectors that wk
            // indexes into.
            val wr = VoskTekst.Tokenizer.vybrat(ids).map { vekt[it] }
            val (fonemy, wk) = VoskTekst.fonemy(slova, { slovar.nayti(it) }, nomer)
            // Each phoneme gets the vector at its index in wk, clamped to the range of wr so an
            // index past the end reuses the last one.
            val vektoryFonem = wk.map { wr[it.coerceIn(wr.indices)] }
            val pcm = seans.golos(fonemy, vektoryFonem, diktor, skorost)
            // Samples are clipped to [-1, 1], the range the PCM consumer receives.
            for (i in pcm.indices) pcm[i] = pcm[i].coerceIn(-1f, 1f)
            return pcm
        }
    }

    /**
     * This lock is the same one used by skachat and zakryt, so the engine is never built twice or
     * closed while it is loading.
     */
    @Synchronized
    private fun zagruzit(c: Context): Dvizhok? {
        dvizhok?.let { return it }
        val t0 = System.currentTimeMillis()
        // любой сбой загрузки уходит в отчёт текстом, без падения
        val d = try {
            Dvizhok.otkryt(papka(c))
        } catch (e: Throwable) {
            Sbor.oshibka(c, "vosk_zagruzka", e)
            posledneye = "не загрузился: ${e.javaClass.simpleName} ${e.message ?: ""}"
            null
        }
        if (d != null) {
            posledneye = "загружен за ${System.currentTimeMillis() - t0} мс"
            Sbor.sobytie(c, "vosk_zagruzhen", "", mapOf("ms" to System.currentTimeMillis() - t0))
        } else if (posledneye.isEmpty()) {
            posledneye = "движка нет в этой сборке или нет файлов"
        }
        if (d != null) dvizhok = d
        return d
    }

    /**
     * For each file the report shows its current length against the expected size, plus the size
     * of any leftover .chast file.
     */
    fun dlyaOtcheta(c: Context): String = buildString {
        append("Голос ответов: ${vybor(c)}, Vosk ")
        append(if (est(c)) "скачан" else "нет")
        append(", движок в сборке true")
        append(", загружен ${dvizhok != null}")
        if (posledneye.isNotEmpty()) append(" ($posledneye)")
        if (idet) append(" — качается сейчас")
        append("; файлы: ")
        append(FAYLY.joinToString(", ") { (imya, p) ->
            val f = File(papka(c), imya)
            val chastFayl = File(papka(c), "$imya.chast")
            "$imya ${f.length()}/${p.first}" + (if (chastFayl.exists()) " часть ${chastFayl.length()}" else "")
        })
    }

    /**
     * Close errors are ignored; the next sintez call loads a fresh engine.
     */
    fun zakryt() = synchronized(this) {
        try { dvizhok?.seans?.close() } catch (_: Throwable) {}
        dvizhok = null
    }

    // null — Vosk не выбран, не скачан, не загрузился или сбой синтеза.
    fun sintez(c: Context, fraza: String): Pair<FloatArray, Int>? {
        if (!aktiven(c)) return null
        return try {
            val d = zagruzit(c) ?: return null
            // Only choice M gives the male speaker; ZH, and any other non-IRINA value, uses
            // DIKTOR_ZH.
            val diktor = if (vybor(c) == M) DIKTOR_M else DIKTOR_ZH
            val pcm = d.zvuk(fraza, diktor, SKOROST)
            if (pcm.isEmpty()) null else pcm to CHASTOTA
        } catch (e: Throwable) {
            posledneye = "сбой синтеза: ${e.javaClass.simpleName} ${e.message ?: ""}"
            Sbor.oshibka(c, "vosk_sintez", e)
            null
        }
    }

    // ── словарь: быстрый поиск ────────────────────────────────────────────────

    // текст (слово\tзначение\n, слова по порядку байтов) + индекс смещений (int32 LE).
    // Бинарный поиск по mmap.
    class Slovar(tekst: File, indeks: File) {
        /**
         * The mapping stays valid after use closes the file, because a mapped buffer does not
         * depend on its channel.
         */
        private val tekst = RandomAccessFile(tekst, "r")
            .use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length()) }
        private val idx = RandomAccessFile(indeks, "r")
            .use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length()) }
            .order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        /**
         * n is the number of index entries, each an offset to the start of a line in the text.
         */
        private val n = idx.limit()

        // сравнить слово с поисковым ключом без аллокации
        private fun sravnit(klyuch: ByteArray, poz: Int): Int {
            var i = 0
            val m = klyuch.size
            while (true) {
                // Byte 9 is the tab that ends the word; key bytes are compared unsigned, so the
                // order follows the UTF-8 byte order of the file.
                val b = tekst[poz + i]
                val tut = b.toInt() == 9
                // If the key ends before the tab it sorts earlier: key "ab" against "abc<TAB>"
                // gives -1, and key "abc" against "ab<TAB>" reaches the tab and gives 1.
                if (i == m) return if (tut) 0 else -1
                if (tut) return 1
                val d = (klyuch[i].toInt() and 0xFF) - (b.toInt() and 0xFF)
                if (d != 0) return d
                i++
            }
        }

        /**
         * Returns the text between the tab and the next newline, or null when no entry matches
         * exactly.
         */
        fun nayti(slovo: String): String? {
            val klyuch = slovo.toByteArray(Charsets.UTF_8)
            var l = 0; var r = n - 1
            while (l <= r) {
                // The unsigned shift keeps the midpoint correct even if l + r overflows Int.
                val mid = (l + r) ushr 1
                val poz = idx[mid]
                val c = sravnit(klyuch, poz)
                when {
                    c == 0 -> {
                        // значение — от \t до \n
                        var k = poz + klyuch.size + 1   // за \t
                        var kon = k
                        // The value ends at the newline, byte 10, or at the end of the file if the
                        // last line has none.
                        while (kon < tekst.limit() && tekst[kon].toInt() != 10) kon++
                        val cast = ByteArray(kon - k) { j -> tekst[k + j] }
                        return String(cast, Charsets.UTF_8)
                    }
                    // A negative result means the key sorts before this entry, so the search goes
                    // on in the lower half.
                    c < 0 -> r = mid - 1
                    else -> l = mid + 1
                }
            }
            return null
        }
    }
}
