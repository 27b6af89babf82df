/*
 * Runs a foreground microphone service whose single worker thread loops while idem is set. On each
 * pass it decides whether listening is allowed, releasing the microphone and sleeping if it is
 * not. When it is allowed, it first speaks any queued incoming item, then feeds microphone chunks
 * to the keyword spotter. A keyword hit starts razgovor, with phrases heard through uslyshat and
 * replies spoken through skazat. The companion functions hold the dialogue logic and reach audio
 * only through the skazat and slushat callbacks. onStartCommand starts the thread once, and
 * onDestroy clears idem and interrupts the thread.
 */
package ru.valrevia.dela

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.k2fsa.sherpa.onnx.OnlineStream
import kotlin.math.abs

/**
 * Фоновое слушание (запускает Sluh.primenit): сервис переднего плана с микрофоном. Ждёт имя
 * помощника (Rech.kws, ключи Pomoshchnik.klyuchi), потом ведёт разговор (razgovor) и озвучивает
 * очередь входящего (Sluh.ochered). В паузе (Sluh.pauza), во время разговора по телефону и когда
 * микрофон держит старшее приложение — отпускает микрофон и молчит.
 */
class SluhSluzhba : Service() {
    companion object {
        /**
         * Foreground notification id and channel id.
         */
        private const val NOMER = 7701; private const val KANAL = "dela_sluh"

        /**
         * Разговор после обращения: Komandy понимает фразу; черновик дела или действие читается
         * и подтверждается («Верно?»), ответ — через Otvety. Если Дела спросили («Что написать?»),
         * следующая фраза продолжает разговор. [slushat] — следующая фраза человека (пусто — молчит).
         */
        fun razgovor(c: Context, fraza: String, skazat: (String) -> Unit, slushat: () -> String) {
            var t = fraza
            // The conversation lasts at most four turns; another turn happens only when the last
            // reply ended with a question mark.
            repeat(4) { shag ->
                if (t.isBlank()) { skazat("Слушаю."); t = slushat() }
                // «понятно», «хорошо» в ответ на сказанное — разговор окончен.
                if (t.isBlank() || (shag > 0 && Komandy.odobrenie(t))) return
                if (Komandy.otmenaZapisi(t) || Komandy.konecSvyazi(t)) { skazat("Хорошо."); return }
                val plan = Komandy.ponyat(c, t)
                    ?: return skazat("Не поняла. Скажите, например: что у меня сегодня.")
                Sbor.sobytie(c, "sluh_komanda", plan.opisanie)
                // Kept by reference: the !== check below shows the undo card only if this turn
                // created a new undo entry.
                val bylo = Komandy.otkat
                // zapisat returns a non-null String, so sdelat runs only when the plan has no
                // draft.
                val skazano = plan.chernovik?.let { zapisat(c, it, skazat, slushat) }
                    ?: sdelat(c, plan, skazat, slushat)
                // Сделанное можно вернуть кнопкой на карточке (Budilnik VERNUT).
                if (Komandy.otkat.let { it != null && it !== bylo }) Podtalkivanie.pokazat(c, 7801, "Сделала", skazano,
                    listOf("↩ Вернуть" to Napominaniya.knopka(c, Napominaniya.VERNUT, 0)))
                if (!skazano.endsWith("?")) return
                t = slushat()
            }
        }

        /** Черновик дела: «Записываю… Верно?» — да, нет, исправление, пояснение или заново. */
        private fun zapisat(c: Context, z0: Zapis.D, skazat: (String) -> Unit, slushat: () -> String): String {
            // Up to four confirmation rounds; returning "" afterwards does not end with "?", so
            // razgovor stops.
            var z = z0
            val otkaz = "Хорошо, не записываю."
            var vopros = "Записываю. ${Komandy.chernovikSlovami(z)}. Верно?"
            repeat(4) {
                skazat(vopros)
                val otvet = slushat()
                val shag = Otvety.ponyat(otvet)
                if (shag == Otvety.Shag.DA) {
                    // On "yes", a lead time found in the same answer replaces both zaMinut and the
                    // list of reminders.
                    Komandy.zaraneeIzOtveta(otvet)?.let { z = z.copy(zaMinut = it, zaSpisok = listOf(it)) }
                    return Komandy.sokhranit(c, z).tekst.also { skazat(it); Vidzhety.obnovit(c) }
                }
                if (shag == Otvety.Shag.OTMENA || Komandy.otmenaZapisi(otvet)) return otkaz.also(skazat)
                var neponyala = false
                // The next phrase is passed to ispravit prefixed with "пояснение "; if ispravit
                // returns null, the draft stays unchanged.
                if (Komandy.prosyatPoyasnenie(otvet)) {
                    skazat("Какое пояснение?")
                    z = Komandy.ispravit(z, "пояснение " + slushat()) ?: z
                } else {
                    // A correction is tried before ZANOVO and NET, so an answer that contains a
                    // usable correction is applied even if it also says "no".
                    val ispr = Komandy.ispravit(z, otvet)
                    when {
                        ispr != null -> z = ispr
                        shag == Otvety.Shag.ZANOVO || Komandy.zanovo(otvet) -> {
                            skazat("Скажите дело заново.")
                            // If the re-dictated phrase yields no draft, recording is abandoned
                            // with the refusal text.
                            z = Komandy.ponyat(c, slushat())?.chernovik ?: return otkaz.also(skazat)
                        }
                        shag == Otvety.Shag.NET -> return otkaz.also(skazat)
                        else -> neponyala = true
                    }
                }
                // The "not understood" hint is added only to the next question, not kept for later
                // rounds.
                vopros = (if (neponyala) "Не поняла. Скажите «да», «нет» или что исправить. " else "") +
                    "${Komandy.chernovikSlovami(z)}. Верно?"
            }
            return ""
        }

        /** Действие плана: вопрос — ответ сразу, срочное — выполнить, остальное — после «Правильно?». */
        private fun sdelat(c: Context, plan: Plan, skazat: (String) -> Unit, slushat: () -> String): String {
            // If the plan is a question or has no action, its description is the answer; if it is
            // srazu, the action runs at once; otherwise it runs only after "yes" to «Правильно?».
            val d = plan.deystvie
            val otvet = when {
                plan.vopros || d == null -> plan.opisanie
                plan.srazu -> d().tekst
                else -> {
                    skazat(plan.opisanie + ". Правильно?")
                    if (Otvety.ponyat(slushat()) == Otvety.Shag.DA) d().tekst else "Хорошо, не делаю."
                }
            }
            // Widgets refresh whenever the plan had an action, even if it was declined.
            if (d != null) Vidzhety.obnovit(c)
            Komandy.posledneeSkazannoe = otvet
            skazat(otvet)
            return otvet
        }

        /**
         * Входящее из очереди: звонок — сказать; сообщение — «Входящее от … Прочитать?», потом
         * «Ответить?»; в голосовом режиме — сразу вслух и «Ответ?». Без [slushat] (распознавания
         * нет) — просто прочитать.
         */
        fun vkhodyashchee(c: Context, v: Vkhodyashchee, skazat: (String) -> Unit, slushat: (() -> String)?) {
            val otvetit = v.otvetit
            val soobshchenie = "${v.ot}: ${Mediya.obyasnit(v.tekst)}"
            // Calls, info items, messages that cannot be answered, or a missing recognizer: only
            // speak. The plain text is used for calls or when the sender is blank.
            if (v.zvonok || v.info || otvetit == null || slushat == null)
                return skazat(if (v.ot.isBlank() || v.zvonok) v.tekst else soobshchenie)
            var tekst: String
            if (Rezhimy.golosovoy(c)) {
                // Голосовой режим: сразу вслух и сразу «Ответ?»; «дальше» — пропустить, кодовое слово — выключить режим.
                skazat("$soobshchenie Ответ?")
                tekst = slushat()
                if (Rezhimy.etoKodovoe(c, tekst)) { Rezhimy.zapisatGolosovoy(c, false); return skazat("Голосовой режим выключен.") }
                // "дальше" or cancel skips the message without replying.
                if (tekst.lowercase().startsWith("дальше") || Otvety.ponyat(tekst) == Otvety.Shag.OTMENA) return
            } else {
                // A null active mode also asks, because only an explicit sprashivat == false skips
                // the question.
                if (Rezhimy.aktivnyy(c)?.sprashivat != false) {
                    skazat("Входящее от ${v.ot}" + (if (v.gde.isNotBlank()) " в ${v.gde}" else "") + ". Прочитать?")
                    when (Otvety.ponyat(slushat())) {
                        Otvety.Shag.DA -> {}
                        // Cancel turns on Stop, which silences further announcements.
                        Otvety.Shag.OTMENA -> { Stop.vklyuchit(c); return skazat("Хорошо, молчу. Вернуть — скажите: включи голос.") }
                        Otvety.Shag.VYKL_REZHIM -> { Rezhimy.vyklyuchit(c); return skazat("Режим выключен.") }
                        else -> return
                    }
                }
                skazat("$soobshchenie Ответить?")
                if (Otvety.ponyat(slushat()) != Otvety.Shag.DA) return
                skazat("Что ответить?")
                tekst = slushat()
            }
            // Up to four rounds to confirm sending: DOBAVIT appends to the text, ZANOVO replaces
            // it, and blank text ends the exchange.
            repeat(4) {
                if (tekst.isBlank()) return
                skazat("Отправить ${v.ot}: «$tekst»?")
                when (Otvety.ponyat(slushat())) {
                    Otvety.Shag.DA -> return skazat(if (otvetit(tekst)) "Отправила." else "Не отправилось.")
                    Otvety.Shag.DOBAVIT -> { skazat("Что добавить?"); tekst = "$tekst ${slushat()}".trim() }
                    Otvety.Shag.ZANOVO -> { skazat("Скажите заново."); tekst = slushat() }
                    else -> return skazat("Хорошо, не отправляю.")
                }
            }
        }
    }

    /**
     * Volatile because onDestroy writes it on the main thread while the worker and uslyshat read
     * it.
     */
    @Volatile private var idem = false
    private var potok: Thread? = null
    private var mikrofon: AudioRecord? = null
    /**
     * Reused for every read; the worker thread is the only reader.
     */
    private val buf = ShortArray(1600)

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(KANAL, "Слушаю", NotificationManager.IMPORTANCE_LOW))
        val uv = NotificationCompat.Builder(this, KANAL).setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("${Pomoshchnik.zagruzit(this)} слушает").setOngoing(true)
            .addAction(0, "Выключить", Napominaniya.knopka(this, Napominaniya.SLUH_VYKL, 0)).build()
        // From API 29 the microphone foreground type is passed.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOMER, uv, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOMER, uv)
        // Repeated start commands reuse the running thread instead of starting a second one.
        if (potok == null) {
            idem = true
            potok = Thread { rabota() }.also { it.start() }
        }
        return START_STICKY
    }

    private fun rabota() {
        var klyuchi: OnlineStream? = null
        val am = getSystemService(AudioManager::class.java)!!
        // glushili is the time of the last silencing, and zhdat is the current wait; both feed the
        // next backoff.
        var glushili = 0L; var zhdat = 0L
        try { while (idem) {
            // Система заглушила нашу запись (микрофон взяло другое приложение) — отпустить и переждать.
            if (Razgovor.nasZaglushili(am, mikrofon?.audioSessionId)) {
                // The backoff is computed from the time since the previous silencing and the
                // previous wait.
                zhdat = Razgovor.zhdatPosleGlusheniya(System.currentTimeMillis() - glushili, zhdat)
                glushili = System.currentTimeMillis()
                otpustit(); Sluh.sostoyanie = "микрофон занят — жду"
                Thread.sleep(zhdat)
                continue
            }
            val pochemu = Sluh.neSlushaem(this, false)
            // The order of these checks decides which reason is shown when several apply.
            Sluh.sostoyanie = when {
                Sluh.pauza -> "пауза"
                Razgovor.idet(this) -> "идёт разговор"
                Svyaz.mikrofonUZarulem(this) -> "микрофон у старшего приложения"
                Razgovor.chuzhayaZapis(am, mikrofon?.audioSessionId) -> "микрофон у другого приложения"
                pochemu != null -> pochemu
                else -> "слушаю"
            }
            if (Sluh.sostoyanie != "слушаю") {
                // The keyword stream is dropped as well and rebuilt when listening resumes; the
                // check repeats every 300 ms.
                otpustit(); klyuchi?.release(); klyuchi = null
                Thread.sleep(300)
                continue
            }
            // Без распознавания (не готово или телефон не умеет) входящее читается без вопросов.
            val kws = Rech.kws
            // Preparation is retried only while no recognition error has been recorded.
            if (kws == null && Rech.oshibka.isEmpty()) Rech.podgotovit(this)
            // The microphone is opened only once keyword spotting is ready, and it is kept open
            // across passes.
            val rec = if (kws != null) mikrofon ?: vzyat() else null
            if (rec != null) Svyaz.derzhuMikrofon(this)
            val v = Sluh.ochered.poll()
            if (v != null) {
                // When Stop is on, the item has already been taken from the queue and is dropped
                // without being spoken.
                if (!Stop.vkl(this)) vkhodyashchee(this, v, ::skazat, rec?.let { r -> { uslyshat(r) } })
                continue
            }
            if (kws == null || rec == null) {
                Sluh.sostoyanie = if (kws == null) Rech.oshibka.ifEmpty { "готовлю распознавание" } else "микрофон не включился"
                Thread.sleep(if (kws == null) 300 else 1000)
                continue
            }
            // A new assistant name discards the stream so it is rebuilt with the new keywords.
            if (Sluh.novoeImya) { Sluh.novoeImya = false; klyuchi?.release(); klyuchi = null }
            // If loading keywords fails, the stream is created with an empty keyword string.
            val ks = klyuchi ?: kws.createStream(try { Pomoshchnik.klyuchi(this) } catch (_: Exception) { "" }).also { klyuchi = it }
            val f = kusok(rec) ?: continue
            // Peak absolute level times 100: a peak of 0.42 gives 42.
            Sluh.uroven = (f.maxOf { abs(it) } * 100).toInt()
            ks.acceptWaveform(f, Rech.CHASTOTA)
            while (kws.isReady(ks)) kws.decode(ks)
            if (kws.getResult(ks).keyword.isNotBlank()) {
                // Reset before the dialogue so the same keyword does not trigger again.
                kws.reset(ks)
                razgovor(this, uslyshat(rec), ::skazat) { uslyshat(rec) }
            }
        } } catch (_: InterruptedException) {}
        otpustit(); klyuchi?.release()
    }

    /**
     * Buffer bytes are max(minimum size, 3200) * 2: a minimum of 1280 gives 6400. Any failure
     * returns null and leaves mikrofon unset.
     */
    private fun vzyat(): AudioRecord? = try {
        @Suppress("MissingPermission")
        AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, Rech.CHASTOTA, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(AudioRecord.getMinBufferSize(Rech.CHASTOTA,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200) * 2)
            .also { it.startRecording(); mikrofon = it }
    } catch (_: Exception) { null }

    private fun otpustit() {
        val rec = mikrofon ?: return
        // The field is cleared first, so a repeated call returns immediately.
        mikrofon = null
        try { rec.stop(); rec.release() } catch (_: Exception) {}
        Svyaz.derzhuMikrofon(this, false)
    }

    /** Кусок звука с микрофона (0,1 с) в float от -1 до 1; null — ничего не прочиталось. */
    private fun kusok(rec: AudioRecord): FloatArray? {
        val n = rec.read(buf, 0, buf.size)
        // Dividing by 32768 maps -32768 to -1.0 and 16384 to 0.5.
        return if (n <= 0) null else FloatArray(n) { buf[it] / 32768f }
    }

    /** Фраза человека: до конца фразы, 8 секунд или пока держится [poka]; пусто — ничего не сказал. */
    private fun uslyshat(rec: AudioRecord, poka: () -> Boolean = { true }): String {
        val asr = Rech.asr ?: return ""
        val s = asr.createStream("")
        // Hard limit of 8 seconds, even if no end of phrase is detected.
        val konec = System.currentTimeMillis() + 8000
        try {
            while (idem && poka() && System.currentTimeMillis() < konec) {
                // A failed read skips to the next loop check, so the deadline still applies.
                s.acceptWaveform(kusok(rec) ?: continue, Rech.CHASTOTA)
                while (asr.isReady(s)) asr.decode(s)
                if (asr.isEndpoint(s)) break
            }
            return asr.getResult(s).text.lowercase().trim().also { Sluh.slyshu = it }
        } finally { s.release() }
    }

    /** Говорит, пока микрофон слушает: «стоп» обрывает чтение и глушит оповещения (Stop). */
    private fun skazat(tekst: String) {
        // Speech plays on its own thread while this thread keeps listening for "стоп".
        val rech = Thread { Govorun.skazatIZhdat(this, tekst) }.also { it.start() }
        val rec = mikrofon
        while (rech.isAlive) {
            // Without a microphone or recognizer, or while stopping, it only waits for speech to
            // finish.
            if (rec == null || !idem || Rech.asr == null) { rech.join(); break }
            // poka keeps each listen going only while speech is still playing.
            if (Komandy.stop(uslyshat(rec) { rech.isAlive })) { Stop.prervat = true; Stop.vklyuchit(this) }
        }
    }

    override fun onDestroy() {
        idem = false
        // Interrupting wakes the worker from a sleep so it can exit.
        potok?.interrupt(); potok = null
        Sluh.sostoyanie = "выключено"
        super.onDestroy()
    }
}
