/*
 * Turns an audio file into text on the device. zvuk decodes the first audio track with
 * MediaExtractor and MediaCodec into interleaved 16-bit samples, and v16k mixes them to mono float
 * and resamples to Rech.CHASTOTA. tekst then feeds those samples in 0.1-second chunks to the
 * streaming recognizer Rech.asr, so calls go in that order. The object keeps no state of its own,
 * and tekst throws if Rech.asr is not loaded yet.
 */
package ru.valrevia.dela

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

// Расшифровка отдельного файла потоковым распознавателем.
object Rasshifrovka {

    /// Читаем звук файла (через MediaExtractor/MediaCodec)
    /// и приводим к 16 кГц моно float — как ждёт распознаватель.
    fun zvuk(c: Context, uri: Uri): FloatArray {
        val izvlekatel = MediaExtractor()
        // The descriptor is closed as soon as setDataSource returns; !! throws if the resolver
        // gives none.
        c.contentResolver.openFileDescriptor(uri, "r")!!.use { izvlekatel.setDataSource(it.fileDescriptor) }
        // Released in finally, so a decoding error does not keep the codec.
        var dekoder: MediaCodec? = null
        try {
            // Picks the first track whose MIME type starts with "audio/"; any later audio tracks
            // are ignored.
            var trek = -1
            for (i in 0 until izvlekatel.trackCount) {
                if (izvlekatel.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    trek = i; break
                }
            }
            if (trek < 0) error("в файле нет звука")
            izvlekatel.selectTrack(trek)
            val fmt = izvlekatel.getTrackFormat(trek)
            // Stored in dekoder before configure and start, so finally releases it even if either
            // of them throws.
            val dk = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!).also { dekoder = it }
            dk.configure(fmt, null, null, 0)
            dk.start()

            // Track values are only a starting guess; INFO_OUTPUT_FORMAT_CHANGED may replace them,
            // and the last reported pair is used for resampling.
            var freq = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var kanaly = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // For example, 44,100 Hz stereo starts with 2,646,000 shorts.
            var bufer = ShortArray(freq * kanaly * 30)   // начальный запас на 30 с
            var zanyato = 0
            var konecVhoda = false; var konecVyhoda = false
            val inf = MediaCodec.BufferInfo()
            val predel = 28_800_000   // предел числа отсчётов
            // Stops on the end-of-stream output flag, or once predel samples are collected, in
            // which case the rest of the file is dropped.
            while (!konecVyhoda && zanyato < predel) {
                if (!konecVhoda) {
                    // Waits at most 10,000 µs; a negative index means no free input buffer, and
                    // the loop goes on to drain output.
                    val vhod = dk.dequeueInputBuffer(10_000)
                    if (vhod >= 0) {
                        val buf = dk.getInputBuffer(vhod)!!
                        val n = izvlekatel.readSampleData(buf, 0)
                        // A negative read means the track is exhausted, so an empty buffer flagged
                        // END_OF_STREAM is queued and feeding stops.
                        if (n < 0) {
                            dk.queueInputBuffer(vhod, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            konecVhoda = true
                        } else {
                            dk.queueInputBuffer(vhod, 0, n, izvlekatel.sampleTime, 0)
                            izvlekatel.advance()
                        }
                    }
                }
                val vyhod = dk.dequeueOutputBuffer(inf, 10_000)
                if (vyhod == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    freq = dk.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    kanaly = dk.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (vyhod >= 0) {
                    // Decoded bytes are read as little-endian 16-bit samples, interleaved by
                    // channel.
                    val buf = dk.getOutputBuffer(vyhod)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val k = buf.remaining()
                    if (zanyato + k > bufer.size) {
                        // Grows to the larger of double the size or the exact need. For example, a
                        // size of 2,646,000 with 2,640,000 filled and k = 8,192 becomes 5,292,000.
                        bufer = bufer.copyOf(max(bufer.size * 2, zanyato + k))
                    }
                    buf.get(bufer, zanyato, k)
                    zanyato += k
                    // The buffer goes back to the codec only after copying; otherwise the decoder
                    // runs out of output buffers.
                    dk.releaseOutputBuffer(vyhod, false)
                    if (inf.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) konecVyhoda = true
                }
            }
            dk.stop()
            // zanyato limits conversion to the filled part of the oversized buffer.
            return v16k(bufer, zanyato, freq, kanaly)
        } finally {
            dekoder?.release()
            izvlekatel.release()
        }
    }

    /// Моно + перевыборка до 16 кГц линейной интерполяцией.
    fun v16k(pcm: ShortArray, n: Int, chastota: Int, kanaly: Int): FloatArray {
        // max guards the division when the channel count is 0. A trailing partial frame is
        // dropped, so n = 5 with 2 channels gives 2 frames.
        val kan = max(1, kanaly)
        val kadry = n / kan
        // Averages the channels of each frame and divides by 32768, giving values in [-1, 1).
        val mono = FloatArray(kadry) { i ->
            var s = 0f
            for (k in 0 until kan) s += pcm[i * kan + k]
            (s / kan) / 32768f
        }
        if (chastota == Rech.CHASTOTA) return mono
        // Computed in Long to avoid overflow. For example, 44,100 frames at 44,100 Hz give 16,000
        // samples.
        val novaya = ((kadry.toLong() * Rech.CHASTOTA) / chastota).toInt()
        return FloatArray(novaya) { i ->
            val ist = i.toDouble() * chastota / Rech.CHASTOTA
            val d = ist.toInt(); val d2 = minOf(d + 1, kadry - 1)
            val t = (ist - d).toFloat()
            mono[minOf(d, kadry - 1)] * (1 - t) + mono[d2] * t
        }
    }

    /// Распознаём весь звук потоково (кусочками) — так распознаватель видит паузы
    /// и расставляет границы предложений, а не отдаёт одну стену текста.
    /// hod(процент) — для индикатора прогресса.
    fun tekst(zvuk: FloatArray, hod: (Int) -> Unit = {}): String {
        // A null recognizer raises IllegalStateException with this message.
        val r = Rech.asr
            ?: error("распознавание ещё загружается — попробуйте через минуту")
        // One stream serves all sentences; reset clears it after each endpoint.
        val potok = r.createStream("")
        val predlozheniya = mutableListOf<String>()
        try {
            var poz = 0
            val shag = Rech.CHASTOTA / 10   // 0,1 с чанками
            while (poz < zvuk.size) {
                val kon = min(poz + shag, zvuk.size)
                potok.acceptWaveform(zvuk.copyOfRange(poz, kon), Rech.CHASTOTA)
                // All ready frames are decoded before the endpoint check, so the result covers
                // everything fed so far.
                while (r.isReady(potok)) r.decode(potok)
                // At a detected pause, the text so far becomes one sentence; blank results are
                // skipped.
                if (r.isEndpoint(potok)) {
                    val tk = r.getResult(potok).text.trim()
                    if (tk.isNotBlank()) predlozheniya.add(tk)
                    r.reset(potok)
                }
                // Progress is the share of samples fed, computed in Long. It reaches 100 before
                // the tail is flushed.
                hod((kon * 100L / zvuk.size).toInt())
                poz = kon
            }
            // «хвостовая тишина» дожимает распознавание последней фразы
            potok.acceptWaveform(FloatArray(Rech.CHASTOTA), Rech.CHASTOTA)
            // After one second of zeros, inputFinished lets the final frames decode. With empty
            // audio, only this tail is decoded.
            potok.inputFinished()
            while (r.isReady(potok)) r.decode(potok)
            val tk = r.getResult(potok).text.trim()
            if (tk.isNotBlank()) predlozheniya.add(tk)
        } finally {
            // The stream is released even when decoding throws.
            potok.release()
        }
        // Each sentence is lowercased, its first character capitalized and a period appended, so
        // "ПРИВЕТ МИР" becomes "Привет мир.".
        return predlozheniya.joinToString(" ") { it.lowercase().replaceFirstChar { c -> c.uppercase() } + "." }
    }

}
