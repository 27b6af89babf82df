package ru.valrevia.dela

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.content.Context
import kotlin.math.max

/**
 * Живое распознавание речи через sherpa-onnx.
 *
 * Текст пишется прямо во время речи: законченные фразы — в tekst, то, что ещё
 * распознаётся, — в chastichno.
 *
 * Запись микрофона: 16 кГц, кусками по 1600 сэмплов, shorts→floats в [-1;1], acceptWaveform.
 * На время записи Слух ставится на паузу.
 */
object Golos {

    /**
     * NET_MODELI only turns into GOTOVLYU in podgotovit. OSHIBKA is set when Rech has no
     * recognizer or the microphone fails to start.
     */
    enum class Sostoyanie { NET_MODELI, GOTOVLYU, GOTOV, SLUSHAYU, OSHIBKA }

    var sostoyanie by mutableStateOf(Sostoyanie.NET_MODELI)
    var tekst by mutableStateOf("")            // уже законченная речь
    var chastichno by mutableStateOf("")       // то, что ещё рождается прямо сейчас
    var oshibka by mutableStateOf("")

    /**
     * Volatile because the recording thread polls it while zakonchit and otmenit clear it on the
     * main thread.
     */
    @Volatile private var slushaem = false
    // Номер текущей записи: новая запись и otmenit его меняют, так что поток прежней записи
    // останавливается и больше не пишет свой текст на экран.
    @Volatile private var sessiya = 0
    private var zhdatItog: ((String) -> Unit)? = null
    private val glavnyy = Handler(Looper.getMainLooper())

    /** Подготовить распознаватель Речи; potom вызывается, только если он готов. */
    fun podgotovit(c: Context, potom: (() -> Unit)? = null) {
        if (sostoyanie == Sostoyanie.NET_MODELI) sostoyanie = Sostoyanie.GOTOVLYU
        Rech.podgotovit(c) {
            if (Rech.asr == null) {                       // распознаватель не готов — показать ошибку Речи
                sostoyanie = Sostoyanie.OSHIBKA; oshibka = Rech.oshibka
                if (potom != null) Sluh.pauza = false   // nachat поставил паузу и ждал распознаватель
            } else {
                if (sostoyanie != Sostoyanie.SLUSHAYU) sostoyanie = Sostoyanie.GOTOV
                potom?.invoke()
            }
        }
    }

    /** Начать слушать. Сам подготовит распознаватель, если надо. */
    fun nachat(c: Context) {
        // This must be read before the pause is set on the next line; afterwards Sluh.pauza is
        // always true and this would always be false.
        val bylaProslushka = !Sluh.pauza && Sluh.rezhim(c) != Sluh.VYKL
        Sluh.pauza = true   // приостановить Слух на время записи
        // The callback runs only if Rech.asr is ready. It waits 400 ms when Sluh was listening,
        // and 0 ms otherwise.
        podgotovit(c) {
            // если Слух только что слушал — дать ему время отпустить микрофон
            glavnyy.postDelayed({ zapusk() }, if (bylaProslushka) 400L else 0L)
        }
    }

    private fun zapusk() {
        // If the recognizer is gone by now, nothing starts, the pause is lifted and the state is
        // left unchanged.
        val asr = Rech.asr ?: run { Sluh.pauza = false; return }
        val moya = ++sessiya
        tekst = ""; chastichno = ""; oshibka = ""
        slushaem = true
        sostoyanie = Sostoyanie.SLUSHAYU

        Thread {
            val min = AudioRecord.getMinBufferSize(Rech.CHASTOTA, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
            // 3200 bytes of 16-bit mono is 1600 samples, one read chunk. The buffer is twice the
            // larger value, so it always holds at least two chunks; with min 1280 that is 6400
            // bytes.
            val cap = max(min, 3200) * 2
            val rec = try {
                @Suppress("MissingPermission")
                AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, Rech.CHASTOTA,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, cap)
                    .also { r -> try { r.startRecording() } catch (e: Exception) { r.release(); throw e } }
            } catch (e: Exception) { null }

            if (rec == null) {
                // Compose state is changed only on the main thread, so failures are posted there
                // too.
                glavnyy.post { sostoyanie = Sostoyanie.OSHIBKA; oshibka = "Микрофон не включился"; slushaem = false; Sluh.pauza = false }
                return@Thread
            }

            // Законченные фразы копим в stroka, живой результат потока показываем отдельно;
            // итог = накопленное + то, что осталось в потоке.
            var stroka = ""       // то самое, что сочтено законченным (накапливается)
            val stream = asr.createStream("")
            val buf = ShortArray(1600)
            try {
                while (slushaem && sessiya == moya) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n <= 0) continue
                    // Dividing by 32768 maps -32768..32767 into [-1, 1); for example 16384 becomes
                    // 0.5.
                    val f = FloatArray(n) { buf[it] / 32768f }
                    stream.acceptWaveform(f, Rech.CHASTOTA)
                    while (asr.isReady(stream)) asr.decode(stream)
                    val zhiv = asr.getResult(stream).text.lowercase()
                    // At an endpoint the phrase is joined to stroka with one space, and the
                    // stream is reset so the next phrase starts empty.
                    if (asr.isEndpoint(stream)) {
                        if (zhiv.isNotBlank()) stroka = "$stroka $zhiv".trim()
                        asr.reset(stream)
                        val polnoe = stroka
                        glavnyy.post { if (sessiya == moya) { tekst = polnoe; chastichno = "" } }
                    } else {
                        // stroka is a var, so copies are taken here; the posted lambda then shows
                        // the values of this moment.
                        val s = stroka; val ch = zhiv
                        glavnyy.post { if (sessiya == moya) { tekst = s; chastichno = ch } }
                    }
                }
                // 8000 zero samples is 0.5 s of silence at 16 kHz.
                stream.acceptWaveform(FloatArray(8000), Rech.CHASTOTA)   // хвост тишины, чтоб дозавершилось
                stream.inputFinished()
                while (asr.isReady(stream)) asr.decode(stream)
                val zhiv = asr.getResult(stream).text.lowercase()
                if (zhiv.isNotBlank()) stroka = "$stroka $zhiv".trim()
            } finally {
                // Errors from the recorder are swallowed so that stream.release still runs.
                try { rec.stop(); rec.release() } catch (_: Exception) {}
                stream.release()
            }

            val polnyj = stroka
            glavnyy.post {
                if (sessiya == moya) { tekst = polnyj; chastichno = "" }
                // otmenit sets zhdatItog to null, so a cancelled session hands nothing over.
                zhdatItog?.invoke(polnyj)   // отдать весь распознанный текст
                zhdatItog = null
            }
        }.start()
    }

    /** Отдать накопленное и остановиться. */
    fun zakonchit(potom: (String) -> Unit = {}) {
        zhdatItog = potom
        slushaem = false
        Sluh.pauza = false          // снять паузу со Слуха
        // The state goes back to GOTOV at once; tekst and the callback follow when the thread
        // finishes.
        if (sostoyanie == Sostoyanie.SLUSHAYU) sostoyanie = Sostoyanie.GOTOV
    }

    /** Остановиться и выбросить всё. */
    fun otmenit() {
        zhdatItog = null
        slushaem = false
        sessiya++
        Sluh.pauza = false
        tekst = ""; chastichno = ""
        if (sostoyanie == Sostoyanie.SLUSHAYU) sostoyanie = Sostoyanie.GOTOV
    }
}
