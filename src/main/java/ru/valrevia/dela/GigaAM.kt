/*
 * Downloads four model files into an app folder and, once all are present at their exact sizes,
 * builds one cached offline transducer recognizer from them to turn float audio into text. Audio
 * is cut into chunks of at most twenty seconds at the quietest nearby point. Each chunk is decoded
 * separately, and the texts are joined. The object lock and the volatile idet and rasp fields are
 * shared by download, delete and recognizer creation. udalit releases the cached recognizer before
 * deleting the files.
 */
package ru.valrevia.dela

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// GigaAM-v3 (RNN-T) через sherpa-onnx.
// Четыре файла модели в формате INT8: ~221 МБ суммарно. Скачиваются при первом включении
// и хранятся в files/gigaam-v3/.
object GigaAM {

    const val ADRES = "https://files.example/oazis/modeli/gigaam-v3/"
    /**
     * The numbers are exact byte lengths: a file counts as present only when its length matches,
     * so a truncated file is fetched again.
     */
    val FAYLY = listOf(
        "encoder.int8.onnx" to 224570820L,
        "decoder.onnx"      to 4600132L,
        "joiner.onnx"       to 2712896L,
        "tokens.txt"        to 13354L
    )
    const val MB = 221

    fun papka(c: Context): File = File(c.filesDir, "gigaam-v3")
    fun est(c: Context): Boolean = FAYLY.all { File(papka(c), it.first).length() == it.second }

    @Volatile
    var idet = false
        private set

    fun skachat(c: Context, hod: (Int) -> Unit): String? {
        // Checked and set under one lock, so a second caller never starts a parallel download.
        synchronized(this) { if (idet) return "Уже скачиваю"; idet = true }
        return try {
            val p = papka(c).apply { mkdirs() }
            // The total covers all four files, and complete files are added to polucheno first, so
            // the percentage reflects the whole set.
            val vsego = FAYLY.sumOf { it.second }
            var polucheno = 0L
            for ((imya, razmer) in FAYLY) {
                val fail = File(p, imya)
                if (fail.length() == razmer) { polucheno += razmer; continue }

                // Bytes go to a separate file that is renamed only when its length matches, so an
                // interrupted transfer never leaves a file that est accepts.
                val chastFayl = File(p, "$imya.chast")
                val soedinenie = URL(ADRES + imya).openConnection() as HttpURLConnection
                soedinenie.connectTimeout = 20000; soedinenie.readTimeout = 60000
                soedinenie.inputStream.use { vh ->
                    chastFayl.outputStream().use { vih ->
                        val b = ByteArray(256 * 1024)
                        while (true) {
                            val n = vh.read(b)
                            if (n < 0) break
                            vih.write(b, 0, n)
                            polucheno += n
                            // The multiplication is done in Long. With a total of 231,897,202
                            // bytes, 115,948,601 received gives 50.
                            hod((polucheno * 100 / vsego).toInt())
                        }
                    }
                }
                if (chastFayl.length() == razmer) chastFayl.renameTo(fail)
                else { chastFayl.delete(); return "Файл $imya пришёл не целиком — попробуйте ещё раз (нужен интернет)." }
            }
            // Success returns null. Any exception becomes a message string instead of propagating.
            Sbor.sobytie(c, "gigaam_skachana", ""); null
        } catch (e: Throwable) {
            Sbor.sobytie(c, "gigaam_oshibka", "${e.javaClass.simpleName}: ${e.message}")
            "Не скачалось: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // This runs on every exit, including the size-mismatch return, so a failed download
            // can be retried.
            idet = false
        }
    }

    fun udalit(c: Context) {
        // Clearing rasp under the lock that raspoznavatel uses makes the next tekst call build a
        // fresh recognizer.
        synchronized(this) { rasp?.release(); rasp = null }
        papka(c).deleteRecursively()
    }

    // Распознаватель создаётся лениво и держится в синглтоне.
    @Volatile private var rasp: OfflineRecognizer? = null
    /**
     * The recognizer is built once and cached. Later calls return the same instance whatever
     * Context is passed.
     */
    private fun raspoznavatel(c: Context): OfflineRecognizer = synchronized(this) {
        rasp ?: run {
            val p = papka(c).absolutePath
            val cfg = OfflineRecognizerConfig(
                modelConfig = OfflineModelConfig(
                    transducer = OfflineTransducerModelConfig(
                        encoder = "$p/encoder.int8.onnx",
                        decoder = "$p/decoder.onnx",
                        joiner  = "$p/joiner.onnx"
                    ),
                    tokens      = "$p/tokens.txt",
                    modelType   = "nemo_transducer",
                    numThreads  = 2
                )
            )
            OfflineRecognizer(null, cfg).also { rasp = it }
        }
    }

    // Режем запись на куски не длиннее maksSek секунд; граница ставится в середину самого
    // тихого окна в последних шести секундах перед предельной границей.
    fun kuski(zvuk: FloatArray, chastota: Int = Rech.CHASTOTA, maksSek: Int = 20): List<IntRange> {
        // At chastota 16000: maks is 320000 samples, the window is 480 samples, and the search
        // span is 96000 samples.
        val maks = maksSek * chastota
        val okno = chastota * 3 / 100  // окно = 30 мс
        val poiskPauzy = 6 * chastota    // искать паузу в последних шести секундах перед предельной границей
        val rezy = mutableListOf<IntRange>()
        var hvost = 0
        while (zvuk.size - hvost > maks) {
            val granica = hvost + maks
            var tishina = Float.MAX_VALUE; var t0 = granica
            var i = granica - poiskPauzy
            while (i + okno <= granica) {
                var a = 0f
                for (q in i until i + okno) a += zvuk[q] * zvuk[q]
                // Strict less-than keeps the earliest of equally quiet windows. The cut falls
                // mid-window, so a chunk is never longer than maks.
                if (a < tishina) { tishina = a; t0 = i + okno / 2 }
                i += okno
            }
            rezy.add(hvost until t0); hvost = t0
        }
        // The remainder becomes the last range. Empty audio yields no ranges.
        if (hvost < zvuk.size) rezy.add(hvost until zvuk.size)
        return rezy
    }

    fun tekst(c: Context, zvuk: FloatArray, hod: (Int) -> Unit = {}): String {
        val r = raspoznavatel(c)
        val kuski = kuski(zvuk)
        val chasti = kuski.mapIndexed { i, it ->
            val t = r.createStream()
            try {
                // IntRange.last is inclusive, hence the +1 for copyOfRange's exclusive end.
                t.acceptWaveform(zvuk.copyOfRange(it.first, it.last + 1), Rech.CHASTOTA)
                r.decode(t)
                r.getResult(t).text.trim()
            } finally { t.release(); hod(100 * (i + 1) / kuski.size) }
        }
        // Blank chunk results are dropped so the joined text has no doubled spaces.
        return chasti.filter { it.isNotBlank() }.joinToString(" ")
    }
}
