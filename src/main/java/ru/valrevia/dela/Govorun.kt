package ru.valrevia.dela

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Говорун — обёртка вокруг Речи.
 *
 * Системный TTS держим только запасным голосом: если Речь не сработала, молчать нельзя.
 */
object Govorun {

    /**
     * tts is created lazily and reused, and it is touched only on the main thread.
     */
    private var tts: TextToSpeech? = null
    @Volatile private var gotov = false
    private var zhdet: CountDownLatch? = null   // waiter of the utterance now speaking

    fun skazat(c: Context, tekst: String, navigatsiya: Boolean = false) {
        Thread {
            skazatIZhdat(c, tekst, navigatsiya = navigatsiya)
        }.start()
    }

    /**
     * То же, что skazat, но блокирующий: говорит и возвращает, когда речь закончилась.
     * Пока идёт разговор (Razgovor.idet), молчит и возвращает true.
     */
    fun skazatIZhdat(c: Context, tekst0: String, lichnoe: Boolean = false,
                     prilozhenie: String? = null,
                     navigatsiya: Boolean = false): Boolean {
        // During a conversation nothing is spoken, but true is returned so callers go on as if
        // speech had finished.
        if (Razgovor.idet(c)) {
            try { Sbor.sobytie(c, "govorun_molchu_razgovor", "tekst=" + tekst0.take(40)) }
            catch (_: Throwable) {}
            return true
        }
        // prilozhenie = "" — без приставки; null — с названием этого приложения.
        val tekst = if (prilozhenie == "") tekst0
                    else Ukho.sPrefiksom(prilozhenie ?: Ukho.nazvanie(c), tekst0)
        // The prefix is already in tekst, so "" keeps Rech from adding it again.
        if (Rech.skazat(c, tekst, lichnoe = lichnoe, prilozhenie = "", navigatsiya = navigatsiya)) return true
        Sbor.sobytie(c, "zapasnoy_golos", "встроенный голос не сработал — пробую голос телефона")
        // Запасной голос — системный TTS; ждём окончания речи не дольше 15 секунд.
        val latch = CountDownLatch(1)
        // The caller blocks on the latch, so this must not be called on the main thread; there the
        // posted block cannot run until the 15 s wait has ended.
        Handler(Looper.getMainLooper()).post {
            val t = tts
            if (t != null && gotov) { proiznesti(t, tekst, latch); return@post }
            t?.shutdown()   // прежний движок (не поднялся или ещё поднимается) отпускаем
            tts = TextToSpeech(c.applicationContext) { rezultat ->
                gotov = (rezultat == TextToSpeech.SUCCESS)
                tts?.setLanguage(Locale("ru"))
                // A failed init releases the waiter without speaking.
                if (gotov) proiznesti(tts!!, tekst, latch) else latch.countDown()
            }
        }
        // Returns false only if the 15 s timeout expires.
        return latch.await(15, TimeUnit.SECONDS)
    }

    private fun proiznesti(t: TextToSpeech, tekst: String, zhdu: CountDownLatch) {
        // QUEUE_FLUSH cuts the previous utterance, so its waiter is released here.
        zhdet?.countDown(); zhdet = zhdu
        // The listener is replaced on each call and counts down for any utterance id.
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { zhdu.countDown() }
            @Deprecated("старый Android") override fun onError(id: String?) { zhdu.countDown() }
        })
        val rezultat = t.speak(Rech.dlyaGolosa(tekst), TextToSpeech.QUEUE_FLUSH, null, "otvet")
        // If speak is rejected, the latch is released at once.
        if (rezultat != TextToSpeech.SUCCESS) zhdu.countDown()
    }
}
