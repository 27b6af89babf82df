/*
 * Runs on-device speech through sherpa-onnx: a streaming recognizer and a keyword spotter built
 * lazily on a background thread, and a VITS text-to-speech engine whose espeak data is first
 * copied from assets into app storage. Speech flows skazat → skazatOdin → proigrat. The text is
 * split into sentences, each becoming either a ready clip from Bank or text to synthesize, and the
 * next piece is synthesized on its own executor while the current one plays. A fair lock allows
 * one utterance at a time, and Stop.prervat, reset per utterance, cuts playback short. Short
 * phrases are cached in kesh, which progret prefills and sbrositKesh empties.
 */
package ru.valrevia.dela

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

/**
 * Речь. Слушает и говорит через sherpa-onnx — всё на телефоне.
 * Модели лежат в ресурсах приложения.
 */
object Rech {

    // ===== слушающий =========================================================
    const val CHASTOTA = 16000
    /**
     * Keyword threshold per sensitivity setting: higher sensitivity gives a lower threshold; an
     * unknown key falls back to 0.3 in podgotovit.
     */
    private val POROGI = mapOf(
        "nizko" to 0.4f, "sredne" to 0.3f, "vysoko" to 0.2f
    )

    /**
     * A new config is built on each call; the recognizer and the spotter use the same transducer
     * files, with paths resolved inside the app assets.
     */
    private fun model(): OnlineModelConfig = OnlineModelConfig(
        transducer = OnlineTransducerModelConfig(
            encoder = "rech/encoder.int8.onnx",
            decoder = "rech/decoder.onnx",
            joiner = "rech/joiner.int8.onnx",
        ),
        tokens = "rech/tokens.txt",
        numThreads = 1,
        provider = "cpu",
    )

    /**
     * Set only by podgotovit; stays null until the background build succeeds.
     */
    @Volatile var asr: OnlineRecognizer? = null; private set
    /**
     * zapisatChuvstvitelnost also resets this to null, so the next podgotovit rebuilds only the
     * spotter, with the new threshold.
     */
    @Volatile var kws: KeywordSpotter? = null; private set
    /**
     * True while skazat plays under the lock; its finally block clears it even after a failure.
     */
    @Volatile var govorit = false
    /** Если телефон не умеет — почему, коротко. Пусто = всё ок. */
    @Volatile var oshibka: String = ""; private set

    /**
     * Stored under preferences "dela", key "chuvstv"; missing or null gives "sredne".
     */
    fun chuvstvitelnost(c: Context): String =
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).getString("chuvstv", "sredne") ?: "sredne"

    fun zapisatChuvstvitelnost(c: Context, ch: String) {
        c.getSharedPreferences("dela", Context.MODE_PRIVATE).edit().putString("chuvstv", ch).apply()
        // A spotter already taken by a caller keeps its old threshold; only later reads see null.
        kws = null // пересоберём со следующим включением
    }

    /**
     * Callbacks waiting for the build, guarded by synchronizing on this list; drained once per
     * build.
     */
    private val zhdut = ArrayList<() -> Unit>()
    @Volatile private var gotovim = false

    /** Поднимает распознаватели в фоне. [potom] — когда готово (сразу, если уже). */
    fun podgotovit(c: Context, potom: (() -> Unit)? = null) {
        val app = c.applicationContext
        // Fast path when both exist: the callback is still posted to the main looper, so callers
        // always get it asynchronously on the main thread.
        if (asr != null && kws != null) { potom?.let { Handler(Looper.getMainLooper()).post(it) }; return }
        synchronized(zhdut) {
            if (potom != null) zhdut.add(potom)
            // gotovim is tested and set inside the same monitor, so only one build thread starts;
            // later callers just queue their callback.
            if (gotovim) return         // уже поднимаем — этот колбэк допишут в очередь
            gotovim = true
        }

        Thread {
            try {
                val featConfig = FeatureConfig(sampleRate = CHASTOTA, featureDim = 80)
                // Each part is built only if missing, so a rebuild after a sensitivity change
                // leaves the recognizer in place.
                if (asr == null) {
                    val endpoint = EndpointConfig(
                        rule1 = EndpointRule(false, 8.0f, 0.0f),
                        rule2 = EndpointRule(true, 2.0f, 0.0f),
                        rule3 = EndpointRule(false, 0.0f, 30.0f),
                    )
                    val konfigLokalno = OnlineRecognizerConfig(
                        featConfig = featConfig, modelConfig = model(),
                        enableEndpoint = true, endpointConfig = endpoint,
                    )
                    asr = OnlineRecognizer(app.assets, konfigLokalno)
                }
                // Слова — из готового rech/keywords.txt. Порог — по чувствительности.
                if (kws == null) {
                    val keywordConfig = KeywordSpotterConfig(
                        featConfig = featConfig,
                        modelConfig = model(),
                        keywordsFile = "rech/keywords.txt",
                        keywordsScore = 1.0f,
                        keywordsThreshold = POROGI[chuvstvitelnost(app)] ?: 0.3f,
                    )
                    kws = KeywordSpotter(app.assets, keywordConfig)
                }
                // Cleared on success, so a later good build erases an earlier message.
                oshibka = ""
            } catch (t: Throwable) {
                // Any Throwable is caught and only its class name is kept; asr may already be set
                // even if the spotter failed.
                oshibka = "Распознавание речи не запустилось на этом телефоне " +
                    "(${t.javaClass.simpleName}) — пишите дела текстом"
            }
            gotovim = false
            // The queue is copied and cleared under the lock, then run on the main thread outside
            // it; callbacks run after failure too, so they must check asr, kws or oshibka.
            val list = synchronized(zhdut) { zhdut.toList().also { zhdut.clear() } }
            Handler(Looper.getMainLooper()).post { list.forEach { it() } }
        }.start()
    }

    /** Отдельный поток для прослушки. */
    private val proslushka = Executors.newSingleThreadExecutor()

    /** Синтез и проигрыш — один за раз. */
    private val ochered = ReentrantLock(true)

    /**
     * Прослушать запись [zvuk] или образец голоса для [tekst];
     * [sostoyanie] получает строку состояния (пустая — закончили).
     */
    fun proslushat(c: Context, tekst: String? = null,
                   zvuk: Pair<FloatArray, Int>? = null,
                   sostoyanie: (String) -> Unit) {
        val ui = Handler(Looper.getMainLooper())
        // A single-thread executor, so previews queue in order and never overlap one another; they
        // do not take ochered.
        proslushka.execute {
            try {
                if (zvuk != null) {
                    ui.otpravit(sostoyanie, "▶ Играет запись")
                    // A recording plays as media and returns before any voice loading.
                    proigrat(zvuk.first, zvuk.second, kakBudilnik = false, media = true)
                    ui.otpravit(sostoyanie, "")
                    return@execute
                }
                if (tekst == null) return@execute
                // The loading note appears only before the engine exists; golos builds it on this
                // thread.
                if (tts == null)
                    ui.otpravit(sostoyanie, "Загружаю голос (первый раз — до 10 секунд)…")
                val g = golos(c)
                if (g == null) {
                    // Shows oshibka when it is non-empty, otherwise says the voice files are
                    // missing.
                    ui.otpravit(sostoyanie, "⚠ Стандартный голос не загрузился: " +
                        (if (oshibka.isEmpty()) "нет файлов голоса" else oshibka))
                    return@execute
                }
                ui.otpravit(sostoyanie, "▶ Образец")
                // Each phrase is synthesized and then played in turn, with no prefetch and no
                // caching, unlike skazatOdin.
                Proiznoshenie.frazy(tekst).forEach { fr ->
                    zvukFrazy(c, g, fr).let { (samples, chast) ->
                        proigrat(samples, chast, kakBudilnik = false, media = true)
                    }
                }
                ui.otpravit(sostoyanie, "")
            } catch (t: Throwable) {
                Sbor.oshibka(c, "proslushat", t)
                ui.otpravit(sostoyanie, "⚠ Не проигралось: " +
                    "${t.javaClass.simpleName} ${t.message ?: ""}")
            }
        }
    }

    /**
     * Posts f(s) to this handler's looper, which is the main one for every caller here.
     */
    private fun Handler.otpravit(f: (String) -> Unit, s: String) = post { f(s) }

    // ===== говорящий =========================================================
    @Volatile private var tts: OfflineTts? = null

    /**
     * Synchronized on Rech, so concurrent first calls build one engine; a failure is logged,
     * returns null, and the next call tries again.
     */
    @Synchronized private fun golos(c: Context): OfflineTts? {
        tts?.let { return it }
        return try {
            val data = File(c.filesDir, "golos-v1")
            // The ru_dict file marks the copy as done; if it is absent, the whole tree is copied
            // again over any existing files.
            if (!File(data, "espeak-ng-data/ru_dict").exists()) {
                kopirovat(c, "golos/espeak-ng-data", File(data, "espeak-ng-data"))
            }
            // Model and tokens are read from assets, while the espeak data needs a real file path,
            // hence the copy.
            val model = OfflineTtsModelConfig(
                vits = OfflineTtsVitsModelConfig(
                    model = "golos/golos.onnx",
                    tokens = "golos/tokens.txt",
                    dataDir = File(data, "espeak-ng-data").absolutePath,
                    noiseScale = 0.45f,
                    noiseScaleW = 0.6f,
                    lengthScale = 1.12f,
                ),
                numThreads = 2,
            )
            tts = OfflineTts(c.assets, OfflineTtsConfig(model = model))
            tts
        } catch (t: Throwable) { Sbor.oshibka(c, "golos_zagruzka", t); null }
    }

    /**
     * An asset path with no children is copied as a file; otherwise it recurses, so
     * "golos/espeak-ng-data/ru_dict" lands at golos-v1/espeak-ng-data/ru_dict under filesDir.
     */
    private fun kopirovat(c: Context, iz: String, v: File) {
        val spisok = c.assets.list(iz) ?: emptyArray()
        if (spisok.isEmpty()) {
            v.parentFile?.mkdirs()
            c.assets.open(iz).use { input -> FileOutputStream(v).use { input.copyTo(it) } }
        } else {
            for (s in spisok) kopirovat(c, "$iz/$s", File(v, s))
        }
    }

    // ===== говорение =========================================================
    fun skazat(c: Context, tekst0: String, kakBudilnik: Boolean = false,
               bezBanka: Boolean = false, lichnoe: Boolean = false,
               prilozhenie: String? = null,
               navigatsiya: Boolean = false): Boolean {
        // Пустая строка — без приставки; null — с названием приложения.
        val tekst = if (prilozhenie != "") Ukho.sPrefiksom(prilozhenie ?: Ukho.nazvanie(c), tekst0) else tekst0
        // Голос дел — отдельным путём. Не вышло — идём обычным.
        if (Ukho.golosDel(c) && Ukho.skazatGolosomDel(c, tekst, kakBudilnik, lichnoe || bezBanka)) return true
        // Fair lock: concurrent callers speak in arrival order. The Ukho path above returns before
        // it, and finally releases it after volume and focus are restored.
        ochered.lock()
        // Музыку приглушаем и громкость поднимаем только в машине.
        val vMashine = Mashina.vMashine(c)
        // Focus and volume are changed only when Mashina.vMashine is true; otherwise prezhnyayaGromkost
        // is -1, and it goes to Mashina.vernut either way.
        val fokus = if (vMashine) Muzyka.vzyat(c) else null
        val prezhnyayaGromkost = if (vMashine) Mashina.podnyat(c) else -1
        // Reset after taking the lock, so a stop aimed at an earlier utterance does not cut this
        // one.
        Stop.prervat = false
        govorit = true
        try {
            // Alarm usage passes only when vMashine is false; lichnoe also implies bezBanka;
            // vMashine becomes mashina, which selects media usage and the lead-in silence.
            return skazatOdin(c, tekst, kakBudilnik && !vMashine,
                bezBanka || lichnoe, lichnoe, vMashine, navigatsiya)
        } finally {
            govorit = false
            Mashina.vernut(c, prezhnyayaGromkost)
            if (fokus != null) Muzyka.otdat(c, fokus)
            ochered.unlock()
        }
    }

    private fun skazatOdin(c: Context, tekst: String, kakBudilnik: Boolean,
                           bezBanka: Boolean, lichnoe: Boolean,
                           mashina: Boolean = false,
                           navigatsiya: Boolean = false): Boolean {
        // If the engine cannot load, the result is false, and skazat returns it.
        val g = golos(c) ?: return false
        // Holds either a String to synthesize or a ready (samples, rate) pair; runs of sentences
        // without a clip collect in kusok and are merged by Proiznoshenie.skleit when sbros runs.
        val plan = ArrayList<Any>()        // либо фраза (синтез), либо готовый звук
        val kusok = ArrayList<String>()
        fun sbros() { plan.addAll(Proiznoshenie.skleit(kusok)); kusok.clear() }

        // With bezBanka the text is used unchanged; otherwise Rod.dlyaGolosa adapts it to
        // VoskGolos.muzhskoy, or to Bank's answer when that is null.
        val tekstPoRodu = if (bezBanka) tekst else {
            val muzhskoyVosk = VoskGolos.muzhskoy(c)
            val golos = muzhskoyVosk ?: Bank.muzhskoy(c, Bank.golosSegodnya(c))
            Rod.dlyaGolosa(tekst, golos)
        }
        // При активном голосе VoskGolos банк не используется.
        val aktiven = VoskGolos.aktiven(c)
        for (razdel in Proiznoshenie.predlozheniya(tekstPoRodu)) {
            // A Bank lookup error counts as no clip.
            val zvuk = if (bezBanka || aktiven) null
                       else try { Bank.nayti(c, razdel) } catch (t: Throwable) { null }
            if (zvuk != null) {
                // Flushing first keeps the order: sentences A, B without clips, C with one, then D
                // give skleit([A,B]), C's clip, skleit([D]).
                sbros()
                plan.add(zvuk)
                Sbor.sobytie(c, "svoy_golos", razdel)
            } else {
                kusok.add(razdel)
                // Sentences without clips are recorded only while the bank is in use and today's
                // voice is not "vykl"; errors are ignored.
                if (!bezBanka && !aktiven && Bank.golosSegodnya(c) != Bank.VYKL)
                    try { Bank.otmetitNeozvuchennoe(c, razdel) } catch (t: Throwable) {}
            }
        }
        sbros()
        // Nothing to say counts as success.
        if (plan.isEmpty()) return true
        val generator = Executors.newSingleThreadExecutor()

        // A cache hit skips synthesis and logging. Duration is samples over rate, so 24000 samples
        // at 16000 Hz gives 1.5 s; personal text is logged as a placeholder with no audio file.
        fun sdelat(s: String): Pair<FloatArray, Int> = kesh[s] ?: run {
            val nachalo = System.currentTimeMillis()
            val rezultat = zvukFrazy(c, g, s)
            val ms = System.currentTimeMillis() - nachalo
            val motor = VoskGolos.vybor(c)
            val sek = rezultat.first.size.toDouble() / rezultat.second
            if (lichnoe) Sbor.sobytie(c, "sintez", "(личное)",
                mapOf("ms" to ms, "sek" to sek, "golos" to motor))
            else Sbor.sobytie(c, "sintez", s, mapOf("ms" to ms, "sek" to sek,
                "golos" to motor, "fayl" to Sbor.zvukF(c, "otvet", rezultat.first, rezultat.second)))
            // Only phrases of up to 24 characters are cached, up to 20 entries, with nothing
            // evicted.
            if (s.length <= 24 && kesh.size < 20) kesh[s] = rezultat
            rezultat
        }

        /** Синтез одной фразы (или готовый звук из банка). */
        @Suppress("UNCHECKED_CAST")
        fun gotovo(o: Any): Pair<FloatArray, Int> =
            if (o is String) sdelat(o) else o as Pair<FloatArray, Int>

        try {
            // Следующий кусок синтезируется, пока играет текущий.
            var budushee = generator.submit<Pair<FloatArray, Int>> { gotovo(plan[0]) }
            for (i in plan.indices) {
                // Checked before each piece; a pending future is left to the shutdown below, which
                // does not wait for it.
                if (Stop.prervat) break             // «стоп» с микрофона обрывает чтение
                val (samples, chast) = budushee.get()
                if (i + 1 < plan.size) {
                    val nomer = i + 1
                    budushee = generator.submit<Pair<FloatArray, Int>> { gotovo(plan[nomer]) }
                }
                // В машине перед первым куском — 0,9 с тишины.
                val t = if (mashina && i == 0) FloatArray(chast * Mashina.TISHINA_MS / 1000) + samples
                        else samples
                // Only the first piece in mashina mode gets chast * TISHINA_MS / 1000 zero samples
                // prepended, for example 19845 at 22050 Hz.
                proigrat(t, chast, kakBudilnik, media = mashina, navigatsiya)
            }
            return true
        } catch (t: Throwable) {
            // Any failure, including one from synthesis surfacing through get(), is logged and
            // returns false.
            Sbor.oshibka(c, "skazat", t)
            return false
        } finally {
            generator.shutdown()
        }
    }

    /**
     * Shared across threads: filled by sdelat and progret, cleared by sbrositKesh.
     */
    private val kesh: ConcurrentHashMap<String, Pair<FloatArray, Int>> = ConcurrentHashMap()

    /** Заранее кладёт «Слушаю» в кэш, чтобы первый ответ не ждал синтеза. */
    fun progret(c: Context) {
        try {
            val g = golos(c) ?: return
            for (fraza in Proiznoshenie.frazy("Слушаю")) {
                // Existing entries are kept, and no size limit applies here, unlike in sdelat.
                if (kesh.containsKey(fraza)) continue
                kesh[fraza] = zvukFrazy(c, g, fraza)
            }
        } catch (t: Throwable) { Sbor.oshibka(c, "progret", t) }
    }

    private fun zvukFrazy(c: Context, g: OfflineTts, fraza: String): Pair<FloatArray, Int> {
        // A non-null VoskGolos.sintez result wins; otherwise the sherpa engine generates with
        // speaker 0 at speed 1.0.
        VoskGolos.sintez(c, fraza)?.let { return it }
        val audio = g.generate(fraza, 0, 1.0f)
        return Pair(audio.samples, audio.sampleRate)
    }

    fun sbrositKesh() { kesh.clear() }

    /** Текст, подготовленный для произношения. */
    fun dlyaGolosa(t: String) = Proiznoshenie.podgotovit(t)

    /** Проигрывает звук целиком; «стоп» с микрофона обрывает немедленно. */
    fun proigrat(samples: FloatArray, chastota: Int,
                 kakBudilnik: Boolean = false, media: Boolean = false,
                 navigatsiya: Boolean = false) {
        // Empty input returns before an AudioTrack with a zero-size buffer is built.
        if (samples.isEmpty()) return
        // Priority is navigation, then alarm, then media, then assistant.
        val usage = if (navigatsiya) AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
                    else if (kakBudilnik) AudioAttributes.USAGE_ALARM
                    else if (media) AudioAttributes.USAGE_MEDIA
                    else AudioAttributes.USAGE_ASSISTANT
        // Static mode with a buffer of exactly 4 bytes per float sample, so the whole clip fits at
        // once.
        val player = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(chastota)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(samples.size * 4)
            .setTransferMode(AudioTrack.MODE_STATIC).build()
        try {
            player.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
            player.play()
            // Expected end is duration plus 120 ms; 32000 samples at 16000 Hz waits 2120 ms.
            // Polling every 40 ms lets a stop act within about that time.
            val konec = System.currentTimeMillis() + samples.size * 1000L / chastota + 120

            // Ждём конца, но «стоп» с микрофона обрывает немедленно.
            while (System.currentTimeMillis() < konec) {
                // Errors from stop are ignored; release in finally always runs.
                if (Stop.prervat) { try { player.stop() } catch (t: Throwable) {} ; break }
                Thread.sleep(40)
            }
        } finally { player.release() }
    }
}
