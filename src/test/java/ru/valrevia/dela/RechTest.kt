/*
 * Tests speech output, the microphone-to-recogniser path, voice-note transcription, the background
 * listening service and the recorded phrase bank. Robolectric shadows replace audio and
 * sherpa-onnx classes. TenZvuka lets AudioTrack take float samples, and TenRaspoznavatelya returns
 * a fixed phrase once a stream is finished. TenSpottera and TenSobesednika play a listener fed
 * from the shared Slyshno flag and queue. Tests that shadow sherpa classes list that package as
 * instrumented so the shadows take effect. Progress is read from the event log under
 * filesDir/sbor, counted by tag, and from on-screen texts through Pomoshch.
 */
package ru.valrevia.dela

import android.content.Intent
import androidx.activity.compose.setContent
import android.media.AudioTrack
import android.net.Uri
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import android.media.MediaFormat
import ru.valrevia.dela.Pomoshch.dozhdatsya
import ru.valrevia.dela.Pomoshch.nazhat
import ru.valrevia.dela.Pomoshch.okna
import ru.valrevia.dela.Pomoshch.teksty
import java.io.File
import kotlin.math.sin

/** Robolectric's AudioTrack takes no float samples; this one accepts them, as the device does. */
@Implements(AudioTrack::class)
class TenZvuka : ShadowAudioTrack() {
    /**
     * Reports all n samples as written, so float writes succeed instead of failing.
     */
    @Implementation
    protected fun native_write_float(a: FloatArray, ot: Int, n: Int, format: Int, blok: Boolean): Int = n
}

/** The person's words in a voice note: the recogniser stand-in hears none, so the test says what it heard. */
@Implements(com.k2fsa.sherpa.onnx.OnlineRecognizer::class)
class TenRaspoznavatelya {
    /**
     * Empty while the stream is open; the phrase appears only once the stream is finished.
     */
    @Implementation
    fun getResult(s: com.k2fsa.sherpa.onnx.OnlineStream) = com.k2fsa.sherpa.onnx.OnlineRecognizerResult(if (s.finished) "позвонить маме" else "")
}

/** A person in the room: says the assistant's name once, then the phrases queued here, each to its end. */
object Slyshno { val imya = java.util.concurrent.atomic.AtomicBoolean(); val frazy = java.util.concurrent.ConcurrentLinkedQueue<String>() }

/**
 * Fires the keyword once: getAndSet(false) clears the flag, so every later call returns an empty
 * result.
 */
@Implements(com.k2fsa.sherpa.onnx.KeywordSpotter::class)
class TenSpottera {
    @Implementation
    fun getResult(s: com.k2fsa.sherpa.onnx.OnlineStream) = com.k2fsa.sherpa.onnx.KeywordSpotterResult(if (Slyshno.imya.getAndSet(false)) "дигси" else "")
}

/**
 * Any stream with samples counts as an endpoint. Each endpoint takes the next queued phrase, or an
 * empty one when the queue is drained.
 */
@Implements(com.k2fsa.sherpa.onnx.OnlineRecognizer::class)
class TenSobesednika {
    @Implementation
    fun isEndpoint(s: com.k2fsa.sherpa.onnx.OnlineStream) = s.samples > 0
    @Implementation
    fun getResult(s: com.k2fsa.sherpa.onnx.OnlineStream) = com.k2fsa.sherpa.onnx.OnlineRecognizerResult(Slyshno.frazy.poll() ?: "")
}

/** J24–J28: speaking, the microphone, transcription, background listening and the phrase bank. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TenZvuka::class])
class RechTest {
    private val c get() = RuntimeEnvironment.getApplication()

    /**
     * Counts the lines of sobytiya.jsonl that contain "tag":"<tag>"; gives 0 when the file does
     * not exist yet.
     */
    private fun sobytiya(tag: String) = File(c.filesDir, "sbor/sobytiya.jsonl").takeIf { it.exists() }?.readLines()
        ?.count { it.contains("\"tag\":\"$tag\"") } ?: 0

    /** A microphone that hears a steady tone. */
    private fun mikrofonSGolosom() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Sample counter kept across reads, so the sine runs on without a jump between buffers.
        var t = 0
        override fun readInShortArray(a: ShortArray, ot: Int, n: Int, blok: Boolean): Int {
            // A 220 Hz sine sampled at 16 kHz, at amplitude 8000 of the 16-bit range.
            for (i in 0 until n) a[ot + i] = (8000 * sin(2 * Math.PI * 220 * (t++) / 16000.0)).toInt().toShort()
            // Sleeps for the duration of the samples at 16 kHz (1600 samples → 100 ms), so reading
            // runs at real-time pace.
            Thread.sleep(n * 1000L / 16000)
            return n
        }
    })

    @Test
    fun govorunGovoritAStopMolchit() {
        // Speaking must succeed, log one «sintez» event and leave a wav over 10 000 bytes in
        // sbor/fayly.
        assertTrue(Govorun.skazatIZhdat(c, "Проверка голоса"))
        assertEquals(1, sobytiya("sintez"))
        val wav = File(c.filesDir, "sbor/fayly").listFiles()!!.single { it.name.endsWith(".wav") }
        assertTrue(wav.length() > 10_000)
        // With the «stop» setting on, even in GOLOS mode, a question from Spros adds no synthesis:
        // the count is still 1 after 1.5 s.
        c.getSharedPreferences("dela", 0).edit().putBoolean("stop", true).commit()
        Zvuk.zapisat(c, Zvuk.GOLOS)
        Spros.sprosit(c, 1, "Проверка", "текст", "Прочитать?", "список")
        Thread.sleep(1500)
        assertEquals(1, sobytiya("sintez"))
    }

    @Test
    @Config(shadows = [TenZvuka::class, TenRaspoznavatelya::class], instrumentedPackages = ["com.k2fsa.sherpa.onnx"])
    fun mikrofonDoRaspoznavatelya() {
        mikrofonSGolosom()
        shadowOf(c).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
            .setContent { OazisTema { Ekran(0, false, {}, "dela") {} } }
        Pomoshch.zhdat(300)
        // The mic button must bring Golos to SLUSHAYU. After 0.5 s of tone, «⏹ Готово» finishes
        // the stream, so TenRaspoznavatelya returns its phrase.
        nazhat(okna(), "🎤 Сказать")
        assertTrue(dozhdatsya { Golos.sostoyanie == Golos.Sostoyanie.SLUSHAYU })
        Thread.sleep(500)
        nazhat(okna(), "⏹ Готово")
        // The heard phrase is no command, so it becomes a draft to save.
        assertTrue(teksty(okna()).toString(), dozhdatsya { "Позвонить маме" in teksty(okna()) })
        assertEquals(Golos.Sostoyanie.GOTOV, Golos.sostoyanie)
    }

    @Test
    @Config(shadows = [TenZvuka::class, TenRaspoznavatelya::class], instrumentedPackages = ["com.k2fsa.sherpa.onnx"])
    fun otmenaMikrofonaNeVozvrashchaetTekst() {
        mikrofonSGolosom()
        Golos.nachat(c)
        assertTrue(dozhdatsya { Golos.sostoyanie == Golos.Sostoyanie.SLUSHAYU })
        Thread.sleep(300)
        // After a cancel, the text stays empty for the 1.5 s the test waits, and listening is not
        // left paused.
        Golos.otmenit()
        assertFalse("a cancelled recording leaves no text", dozhdatsya(1500) { Golos.tekst.isNotEmpty() })
        assertFalse(Sluh.pauza)
    }

    @Test
    @Config(shadows = [TenZvuka::class, TenRaspoznavatelya::class], instrumentedPackages = ["com.k2fsa.sherpa.onnx"])
    fun rasshifrovkaBezFaylaIsFaylom() {
        // Opened without a data Uri, the screen shows «Нет файла».
        Robolectric.buildActivity(RasshifrovkaActivity::class.java, Intent(c, RasshifrovkaActivity::class.java).setAction(Intent.ACTION_VIEW)).setup()
        Pomoshch.zhdat(200)
        assertTrue("Нет файла" in teksty(okna()))

        // A one-second 8 kHz voice note: Robolectric's extractor serves its track, a pass-through decoder gives PCM.
        val f = File(c.cacheDir, "golosovoe.wav").apply { writeBytes(ByteArray(44)) }
        // Maps any descriptor to the file's path, so the extractor finds the track registered
        // under that path.
        DataSource.setFileDescriptorTransform { _, _ -> f.path }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path), MediaFormat.createAudioFormat("audio/raw", 8000, 1),
            ByteArray(16000) { (if (it % 2 == 1) 20 * sin(it / 10.0) else 0.0).toInt().toByte() })
        // The decoder copies each input buffer to the output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { vhod, vyhod -> vyhod.put(vhod) })
        Robolectric.buildActivity(RasshifrovkaActivity::class.java, Intent(c, RasshifrovkaActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(f))).setup()
        // Up to 20 s for the transcript, with its final period; saving it must store exactly that
        // text as today's task.
        assertTrue(teksty(okna()).toString(), dozhdatsya(20_000) { "Позвонить маме." in teksty(okna()) })
        nazhat(okna(), "Сохранить как дело")
        assertEquals("Позвонить маме.", Baza(c).zaDni(java.time.LocalDate.now(), java.time.LocalDate.now()).single().tekst)
    }

    @Test
    fun sluhSluzhbaGovoritOchered() {
        // The queue is shared and static, so it is cleared before one incoming missed-call item is
        // added.
        Sluh.ochered.clear()
        Sluh.ochered.add(Vkhodyashchee("", "Звонил незнакомый номер.", zvonok = true))
        val s = Robolectric.buildService(SluhSluzhba::class.java).create().startCommand(0, 1)
        // The service must drain the queue and speak at least once, then report «слушаю».
        assertTrue(dozhdatsya { Sluh.ochered.isEmpty() && sobytiya("sintez") >= 1 })
        assertEquals("слушаю", Sluh.sostoyanie)
        val vykl = shadowOf(s.get()).lastForegroundNotification.actions.single { it.title == "Выключить" }
        // The saved intent of the «Выключить» action, passed to Budilnik, stores VYKL as the
        // «sluh» setting.
        Budilnik().onReceive(c, shadowOf(vykl.actionIntent).savedIntent)
        assertEquals(Sluh.VYKL, c.getSharedPreferences("dela", 0).getString("sluh", null))
        // The setting starts the service only behind the tester gate: without access it is stopped.
        shadowOf(c).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        Sluh.zapisat(c, Sluh.VSEGDA)
        assertEquals(null, shadowOf(c).nextStartedService)
        assertEquals(SluhSluzhba::class.java.name, shadowOf(c).nextStoppedService?.component?.className)
        // Destroying the service sets its state to «выключено».
        s.destroy()
        assertEquals("выключено", Sluh.sostoyanie)
    }

    @Test
    // Its own sandbox (another package prefix): recognisers built under another test's shadows are not reused.
    @Config(shadows = [TenZvuka::class, TenSpottera::class, TenSobesednika::class], instrumentedPackages = ["com.k2fsa.sherpa"])
    fun sluhSlyshitImyaIOtvechaet() {
        val zavtra = java.time.LocalDate.now().plusDays(1).toString()
        Baza(c).dobavit("Позвонить маме", zavtra, "10:00", Povtor.NET)
        mikrofonSGolosom()
        // The phrase is queued before the wake flag is set, so the spotter fires once and the
        // recogniser then yields the question.
        Slyshno.frazy.add("что у меня завтра")
        Slyshno.imya.set(true)
        val s = Robolectric.buildService(SluhSluzhba::class.java).create().startCommand(0, 1)
        // Up to 20 s for the last spoken answer to name tomorrow's task and for a synthesis event.
        assertTrue(dozhdatsya(20_000) { "позвонить маме" in Komandy.posledneeSkazannoe.lowercase() && sobytiya("sintez") >= 1 })
        s.destroy()
    }

    /** The spoken dialog after the wake word, with the person's answers given in turn. */
    private fun razgovor(vse: List<String>, vesti: ((String) -> Unit, () -> String) -> Unit): List<String> {
        // skazano records every phrase the code says. The answers are handed out in order, then ""
        // once used up, and vesti receives both callbacks.
        val skazano = ArrayList<String>()
        val otvety = ArrayDeque(vse)
        vesti({ skazano += it }) { otvety.removeFirstOrNull() ?: "" }
        return skazano
    }

    @Test
    fun sluhZapisyvaetDeloPoslePravkiIPodtverzhdeniya() {
        val zavtra = java.time.LocalDate.now().plusDays(1)
        shadowOf(c).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The test expects «нет, в 11» to correct the hour and «пояснение» to ask for a note,
        // which the next answer supplies; «да» then confirms.
        val skazano = razgovor(listOf("нет, в 11", "пояснение", "взять документы", "да")) { skazat, slushat ->
            SluhSluzhba.razgovor(c, "Дигси, напомни завтра в 10 позвонить маме", skazat, slushat)
        }
        // The first reply reads the draft back and asks «Верно?»; the second repeats it with the
        // corrected hour.
        assertTrue(skazano[0], skazano[0].startsWith("Записываю") && skazano[0].endsWith("Верно?"))
        assertTrue(skazano[1], "11" in skazano[1])
        assertTrue(skazano.last(), skazano.last().startsWith("Записала"))
        // One task for tomorrow, at 11:00, with the note starting with a capital.
        val delo = Baza(c).zaDni(zavtra, zavtra).single()
        assertEquals("11:00", delo.vremya)
        assertEquals("Взять документы", delo.zametka)
        // «нет» with nothing to correct drops the draft; a question waits for no answer.
        val net = razgovor(listOf("нет")) { skazat, slushat -> SluhSluzhba.razgovor(c, "завтра в 9 встреча с врачом", skazat, slushat) }
        assertEquals("Хорошо, не записываю.", net.last())
        // The declined draft added nothing: still one task tomorrow.
        assertEquals(1, Baza(c).zaDni(zavtra, zavtra).size)
        // A question gets a single reply, which names tomorrow's task.
        val otvet = razgovor(emptyList()) { skazat, slushat -> SluhSluzhba.razgovor(c, "что у меня завтра", skazat, slushat) }
        assertTrue(otvet.single(), "позвонить маме" in otvet.single().lowercase())
        // A question from Дела takes the next phrase; an action waits for «Правильно?».
        val pismo = razgovor(listOf("привет", "нет")) { skazat, slushat -> SluhSluzhba.razgovor(c, "напиши Карине в телеграм", skazat, slushat) }
        // The first reply asks the question from Дела, the second asks «Правильно?», and «нет»
        // ends with «Хорошо, не делаю.».
        assertTrue(pismo.toString(), pismo[0].endsWith("?") && pismo[1].endsWith("Правильно?") && pismo.last() == "Хорошо, не делаю.")
        // The saved task got a card whose «↩ Вернуть» undoes it.
        val karta = shadowOf(c.getSystemService(android.app.NotificationManager::class.java)).getNotification(7801)
        Budilnik().onReceive(c, shadowOf(karta.actions.single { it.title == "↩ Вернуть" }.actionIntent).savedIntent)
        // Undoing removes the task, leaving tomorrow empty.
        assertTrue(Baza(c).zaDni(zavtra, zavtra).isEmpty())
    }

    @Test
    fun sluhChitaetSoobshchenieOtvechaetIMolchitPoStopu() {
        // Collects every reply sent through the incoming item's otvetit, which reports success.
        val otpravleno = ArrayList<String>()
        val v = Vkhodyashchee("Карина", "Ты где? 😂", "Телеграм", otvetit = { otpravleno += it; true })
        // «прочитай» reads the message, «ответь» starts a reply with «еду», «добавь» appends «буду
        // через час», and «да» sends both parts as one text.
        val skazano = razgovor(listOf("прочитай", "ответь", "еду", "добавь", "буду через час", "да")) { skazat, slushat ->
            SluhSluzhba.vkhodyashchee(c, v, skazat, slushat)
        }
        assertEquals("Входящее от Карина в Телеграм. Прочитать?", skazano[0])
        // The reading gives the sender and text, and the emoji is spoken as a word containing
        // «смеётся».
        assertTrue(skazano[1], skazano[1].startsWith("Карина: Ты где?") && "смеётся" in skazano[1])
        assertEquals(listOf("еду буду через час"), otpravleno)
        assertEquals("Отправила.", skazano.last())
        // «стоп» switches Stop on and sends nothing: still one reply sent.
        razgovor(listOf("стоп")) { skazat, slushat -> SluhSluzhba.vkhodyashchee(c, v, skazat, slushat) }
        assertTrue(Stop.vkl(c))
        assertEquals(1, otpravleno.size)
        // Voice mode: read at once, the answer is the reply; the code word turns the mode off.
        Rezhimy.zapisatGolosovoy(c, true)
        val golos = razgovor(listOf("скоро буду", "да")) { skazat, slushat -> SluhSluzhba.vkhodyashchee(c, v, skazat, slushat) }
        // In voice mode the message is read at once and ends with «Ответ?», so the next answer
        // becomes the reply.
        assertTrue(golos[0], golos[0].endsWith("Ответ?"))
        assertEquals("скоро буду", otpravleno.last())
        razgovor(listOf("конец связи")) { skazat, slushat -> SluhSluzhba.vkhodyashchee(c, v, skazat, slushat) }
        // The code word «конец связи» turns voice mode off.
        assertTrue(!Rezhimy.golosovoy(c))
    }

    @Test
    fun bankZapisyvaetIGovoritZapisyu() {
        // The first phrase of the first section is the one recorded and then spoken back.
        val fraza = Bank.razdely(c).first().frazy.first()
        Bank.zapisatNastroyki(c, Bank.ZH, Bank.LYUBAYA)     // свой женский голос
        mikrofonSGolosom()
        var itog: Pair<Boolean, String>? = null
        // Records 1.5 s of tone, then stops; the callback must report success, and its message
        // explains any failure.
        Bank.nachatZapis(c, fraza, Bank.golosSegodnya(c), Bank.SPOK) { ok, s -> itog = ok to s }
        Thread.sleep(1500)
        Bank.ostanovitZapis()
        assertTrue(dozhdatsya { itog != null })
        assertTrue(itog!!.second, itog!!.first)
        val sintez = sobytiya("sintez")
        // Speaking the recorded phrase uses the recording: one «svoy_golos» event, and the
        // synthesis count is unchanged.
        assertTrue(Rech.skazat(c, fraza, prilozhenie = ""))
        assertEquals(1, sobytiya("svoy_golos"))
        assertEquals(sintez, sobytiya("sintez"))
        // The export zips the recording even with the shared voices' folder beside it.
        File(Bank.papka(c), "obshchiy/zh").mkdirs()
        // Exports to memory and lists the entry names; the recording's file must be among them.
        val zip = java.io.ByteArrayOutputStream().also { Bank.eksport(c, it) }
        val imena = java.util.zip.ZipInputStream(zip.toByteArray().inputStream()).let { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue(imena.toString(), Bank.zapisi(c).single().fayl in imena)
    }
}
