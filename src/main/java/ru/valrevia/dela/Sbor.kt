/*
 * Records events as JSON lines in an app-private journal and raw files in a subfolder, both only
 * while the "sbor" preference is on, and uploads them by HTTP POST. sobytie and oshibka append to
 * the journal; dobavitFayl and zvukF write files; otpravit hands the upload to a background thread
 * running otpravitSeychas. That method posts the journal, then each file, deleting each one only
 * after its post returns. sobytie and otpravitSeychas are both @Synchronized on this object, so an
 * append cannot interleave with uploading or deleting the journal.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Сбор событий, ошибок и файлов для разработчика. Копит их в папке приложения и отправляет на
 * сервер сбора (адрес — настройка «server», по умолчанию этот компьютер) по [otpravit].
 */
object Sbor {
    /**
     * Every setting here lives in the private "dela" preferences.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
    /**
     * Collection is on by default: a missing key reads as true.
     */
    fun vkl(c: Context) = prefs(c).getBoolean("sbor", true)
    /**
     * Endpoint paths such as "sbor/sobytiya" are appended directly, so the base is expected to end
     * with a slash, as the default does.
     */
    fun adres(c: Context): String = prefs(c).getString("server", null) ?: "http://localhost:8765/"
    /**
     * mkdirs runs on every call, so callers never have to check that the folder exists.
     */
    private fun papka(c: Context) = File(c.filesDir, "sbor").apply { mkdirs() }
    private fun fayly(c: Context) = File(papka(c), "fayly").apply { mkdirs() }
    private fun zhurnal(c: Context) = File(papka(c), "sobytiya.jsonl")

    @Synchronized
    fun sobytie(c: Context, tag: String, tekst: String = "", dannye: Map<String, Any?> = emptyMap()) {
        if (!vkl(c)) return
        val o = JSONObject().put("t", System.currentTimeMillis()).put("tag", tag).put("tekst", tekst)
        // Null values become JSONObject.NULL so the key is still written; a key named "t", "tag"
        // or "tekst" in dannye overwrites the standard field.
        dannye.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        // appendText creates the file if needed; the trailing newline keeps one object per line.
        zhurnal(c).appendText(o.toString() + "\n")
    }

    /**
     * The stack trace is cut to 3000 characters; the caller's tag goes into "gde", while the event
     * tag is always "oshibka".
     */
    fun oshibka(c: Context, tag: String, t: Throwable) =
        sobytie(c, "oshibka", "${t.javaClass.simpleName}: ${t.message}", mapOf("gde" to tag, "stek" to t.stackTraceToString().take(3000)))

    fun dobavitFayl(c: Context, imya: String, bytes: ByteArray) {
        // File(imya).name keeps only the last path segment, so "a/b.wav" is stored as "b.wav"
        // inside the files folder; an existing file with the same name is overwritten.
        if (vkl(c)) File(fayly(c), File(imya).name).writeBytes(bytes)
    }

    /** Звук в WAV (16 бит, моно) для отправки; возвращает имя файла, null — сбор выключен или не вышло. */
    fun zvukF(c: Context, tag: String, samples: FloatArray, rate: Int): String? = try {
        // Any exception, including running out of memory for a large buffer, yields null instead
        // of propagating.
        if (!vkl(c)) null else {
            val dannye = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            // Each sample is clamped to [-1, 1] and scaled by 32767: 0.5 becomes 16383 and -1.2
            // becomes -32767. It is written as two little-endian bytes.
            samples.forEach { dannye.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
            val imya = "$tag-${System.currentTimeMillis()}.wav"
            dobavitFayl(c, imya, wav(dannye.array(), rate))
            imya
        }
    } catch (t: Throwable) { null }

    /**
     * Canonical 44-byte PCM header: RIFF size is the total length minus 8; fmt is 16 bytes with
     * format 1, one channel, byte rate rate*2 and block align 2. For one second at 16000 Hz: 32000
     * PCM bytes, RIFF size 32036, file size 32044.
     */
    private fun wav(pcm: ByteArray, rate: Int): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()

    /** Отправляет накопленное в фоне; отправленное удаляется, при ошибке остаётся до следующего раза. */
    fun otpravit(c: Context) {
        val app = c.applicationContext
        // All exceptions are swallowed; whatever did not upload stays on disk.
        Thread { try { otpravitSeychas(app) } catch (_: Exception) {} }.start()
    }

    @Synchronized
    fun otpravitSeychas(c: Context) {
        val z = zhurnal(c)
        // If post throws, the journal is not deleted and the file loop is skipped.
        if (z.exists() && z.length() > 0) { post(adres(c) + "sbor/sobytiya", z.readBytes()); z.delete() }
        // A failure stops the loop: files already posted are gone, and the rest wait for the next
        // call.
        fayly(c).listFiles()?.forEach { f ->
            post(adres(c) + "sbor/fayl?imya=" + URLEncoder.encode(f.name, "UTF-8"), f.readBytes()); f.delete()
        }
    }

    /** POST на сервер; ответ сервера текстом. Ответ не 2xx — IOException. Общий для Sbor, SinhrSet, BankSet, Testery. */
    internal fun post(adres: String, telo: ByteArray): String {
        val s = URL(adres).openConnection() as HttpURLConnection
        s.connectTimeout = 10000; s.readTimeout = 15000; s.requestMethod = "POST"; s.doOutput = true
        s.outputStream.use { it.write(telo) }
        // A non-2xx status throws before any body is read, so callers see only an IOException
        // carrying the code.
        if (s.responseCode !in 200..299) throw java.io.IOException("HTTP ${s.responseCode}")
        return s.inputStream.bufferedReader().use { it.readText() }
    }

    /** Запрос к серверу в фоне; его итог [potom] получает на главном потоке. */
    internal fun <T> vFone(rabota: () -> T, potom: (T) -> Unit) {
        // potom runs on the main looper only after rabota has returned on the new thread.
        Thread { val itog = rabota(); android.os.Handler(android.os.Looper.getMainLooper()).post { potom(itog) } }.start()
    }

    /** Блок в «Ещё»: выключатель сбора и отправка сейчас. */
    @Composable
    fun Blok(c: Context, n: Int) {
        // Keyed on n, so a new n re-reads the stored preference; toggling updates the local state
        // and writes the preference at once.
        var vkl by remember(n) { mutableStateOf(vkl(c)) }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📊 Отправлять отчёты разработчику", fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(vkl, { vkl = it; prefs(c).edit().putBoolean("sbor", it).apply() })
            }
            if (vkl) OutlinedButton({ otpravit(c) }) { Text("Отправить сейчас") }
        }
    }
}
