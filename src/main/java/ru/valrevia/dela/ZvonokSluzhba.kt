package ru.valrevia.dela

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat

import java.time.LocalDate

import kotlin.collections.ArrayDeque

/**
 * Служба, которая играет звон напоминания поверх всего.
 */
class ZvonokSluzhba : Service() {

    private var pleer: MediaPlayer? = null
    private val ruchka = Handler(Looper.getMainLooper())
    private var id = 0L
    // очередь голосовых напоминаний: проговорить одно за другим
    private val golosOchered = ArrayDeque<Pair<String, String>>()  // (текст, заголовок уведомления)
    private var golosIdet = false
    private var zvonkov = 0                            // сколько звонков ещё не затихло
    private val zvonokIdet get() = zvonkov > 0         // идёт звонок — голос ждёт
    private var unichtozhena = false                   // после onDestroy звонить уже некому

    /**
     * While a conversation is under way the ring is deferred. This call re-enters itself every 3 s
     * until the call ends or 30 minutes have passed since "zhdu_s". A null intent skips the wait.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ждём, пока завершится разговор (не дольше 30 минут), и только потом звоним
        if (intent != null && Razgovor.idet(this)
            && System.currentTimeMillis() - intent.getLongExtra("zhdu_s", System.currentTimeMillis()) < 30 * 60_000L) {
            // The service was started with startForegroundService, so it must go foreground now
            // even while waiting. This placeholder with id 0 gets no action buttons.
            val zhdu = Delo(0L, "⏳ Напоминание — после разговора",
                LocalDate.now().toString(), null, Povtor.NET, false)
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                startForeground(NOMER, uvedomlenie(zhdu, false),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOMER, uvedomlenie(zhdu, false))
            }
            // The stamp is set only on the first pass. That keeps the 30-minute limit counted from
            // the first arrival, not from each retry.
            if (!intent.hasExtra("zhdu_s"))
                intent.putExtra("zhdu_s", System.currentTimeMillis())
            ruchka.postDelayed({ onStartCommand(intent, flags, startId) }, 3_000L)
            return START_NOT_STICKY
        }
        // голосовое напоминание о привычке
        val golosTekst = intent?.getStringExtra("golos_tekst")
        // A habit voice request takes priority and never touches the task id fields below.
        if (golosTekst != null) {
            return zvonokPrivychki(golosTekst,
                intent?.getStringExtra("zagolovok") ?: "🌱 Привычка")
        }
        // Kept in a field because uvedomlenie uses it as the PendingIntent request code; this
        // ring's tish reads the local copy, which a later start does not overwrite.
        val id = (intent?.getLongExtra("id", 0) ?: 0).also { this.id = it }
        val dolgo = intent?.getBooleanExtra("dolgo", false) == true
        val raz = intent?.getIntExtra("raz", 0) ?: 0
        val zaranee = intent?.getBooleanExtra("zaranee", false) == true
        // A value of 0 means no lead time given. Zvuk.zazvonit sends 0 for null.
        val za = intent?.getIntExtra("za", 0)?.takeIf { it > 0 }
        val delo = if (id == Zvuk.TEST_ID)
            Delo(id, "Проверка: звук напоминаний слышно?",
                LocalDate.now().toString(), null, Povtor.NET, false)
        else Baza(this).delo(id)
        // сигнал звучит только у того, кому предназначено дело
        if (delo == null || delo.sdelano
            || (id != Zvuk.TEST_ID && !Prostranstvo.etoMoyoDlyaBudilnika(this, delo))) {
            // A voice chain or a ring still in progress ends the service itself when it is over.
            if (!golosIdet && !zvonokIdet) stopSelf()
            return START_NOT_STICKY
        }
        // Set before anything is posted, so habit voices arriving now wait in the queue.
        zvonkov++
        // важное — показываем экран поверх всего
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            startForeground(NOMER, uvedomlenie(delo, dolgo),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOMER, uvedomlenie(delo, dolgo))
        }
        // If the activity cannot be opened, the full-screen intent on the notification is still
        // there.
        if (dolgo) {
            try {
                startActivity(Intent(this, ZvonokActivity::class.java)
                    .putExtra("id", id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            } catch (_: Exception) {}
        }
        // через положенное время звонок сам затихнет
        val tish = Runnable {
            // Runs after 120 s for an important ring and 6 s otherwise. If the service is
            // destroyed first, onDestroy removes it, so nothing here runs.
            zvonkov--
            if (dolgo) Napominaniya.povtoritVazhnoe(this, id, raz)  // важное повторится позже
            // после звонка дело остаётся в уведомлении
            if (id != Zvuk.TEST_ID) {
                // Re-read from the database, because the task may have been changed or marked done
                // while ringing.
                Baza(this).delo(id)?.let {
                    Napominaniya.pokazatDelo(this, it, zaranee, 0, true, za)
                }
            }
            // другой звонок ещё звучит — его tish и продолжит
            if (zvonokIdet) return@Runnable
            // очередь голосовых напоминаний ждёт, пока отзвонит; звон и вибрацию глушим
            if (golosIdet || golosOchered.isNotEmpty()) {
                zaglushit()
                sleduyushchiyGolos()
            }
            else stopSelf()
        }
        // в режиме голоса дело проговаривается вслух
        if (Zvuk.rezhim(this) == Zvuk.GOLOS && !Stop.vkl(this)) {
            // One-shot vibration, not repeating, before speech starts.
            vibro(false)
            val tekst = Zvuk.tekstNapominaniya(delo, zaranee, za)
            // Speech runs off the main thread. Results are posted back so the state fields are
            // only touched on the main looper.
            Thread {
                val skazano = Rech.skazat(this, tekst, true)
                ruchka.post {
                    if (unichtozhena) return@post
                    // звон на весь экран — ждём, пока сам затихнет
                    if (dolgo) { igrat(true); ruchka.postDelayed(tish, 120_000L) }
                    // голос не прозвучал — резервный сигнал
                    else if (!skazano) { igrat(false); ruchka.postDelayed(tish, 6_000L) }
                    else tish.run()   // своё отзвучало — в уведомлении
                }
            }.start()
        } else {
            // Without voice mode the sound loops until tish stops the service or another igrat
            // call replaces it.
            igrat(dolgo)
            ruchka.postDelayed(tish, if (dolgo) 120_000L else 6_000L)
        }
        return START_NOT_STICKY
    }

    /** Привычка: напоминание голосом, в очереди одно за другим. */
    private fun zvonokPrivychki(tekst: String, zagolovok: String): Int {
        val fon = Delo(0L, zagolovok, LocalDate.now().toString(), null, Povtor.NET, false)   // для показа в уведомлении
        // Во время звонка служба уже на переднем плане, и его уведомление с кнопками остаётся.
        if (!zvonokIdet && android.os.Build.VERSION.SDK_INT >= 29) {
            startForeground(NOMER, uvedomlenie(fon, false),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else if (!zvonokIdet) {
            startForeground(NOMER, uvedomlenie(fon, false))
        }
        // не больше десяти в очереди
        if (golosOchered.size < 10) golosOchered.addLast(tekst to zagolovok)
        // пока идёт звонок, привычка ждёт своей очереди
        if (!golosIdet && !zvonokIdet) sleduyushchiyGolos()
        return START_NOT_STICKY
    }

    private fun sleduyushchiyGolos() {
        val sleduyushchiy = golosOchered.removeFirstOrNull()
        // When the queue is empty during a ring, the ring's tish callback stops the service.
        if (sleduyushchiy == null) {
            golosIdet = false
            if (!zvonokIdet) stopSelf()   // хвост звонка сам отпустит
            return
        }
        golosIdet = true
        val (golosTekst, zagolovok) = sleduyushchiy

        // переключаем уведомление на текст текущей привычки
        val fon = Delo(0L, zagolovok, LocalDate.now().toString(), null, Povtor.NET, false)
        try {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                startForeground(NOMER, uvedomlenie(fon, false),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOMER, uvedomlenie(fon, false))
            }
        } catch (_: Throwable) {}

        vibro(false)
        if (Zvuk.rezhim(this) == Zvuk.GOLOS && !Stop.vkl(this)) {
            Thread {
                val ok = Rech.skazat(this, golosTekst, true)
                ruchka.post {
                    if (unichtozhena) return@post
                    if (ok) sleduyushchiyGolos()   // своё отзвучало — следующая
                    else {
                        // голос не прозвучал — коротко тренькнем и через 6 секунд дальше
                        igrat(false)
                        // The sound loops, so it has to be stopped explicitly before moving on.
                        ruchka.postDelayed({
                            try {
                                pleer?.stop()
                                pleer?.release()
                                pleer = null
                            } catch (_: Exception) {}
                            sleduyushchiyGolos()
                        }, 6_000L)
                    }
                }
            }.start()
        } else {
            // режим без голоса — коротко звякнем и через 6 секунд дальше
            igrat(false)
            ruchka.postDelayed({
                try {
                    pleer?.stop(); pleer?.release(); pleer = null
                } catch (_: Exception) {}
                sleduyushchiyGolos()
            }, 6_000L)
        }
    }

    private fun igrat(dolgo: Boolean) {
        // прежний звон не должен играть дальше без присмотра
        try { pleer?.stop(); pleer?.release() } catch (_: Exception) {}
        pleer = null
        // If there is no default for the chosen type, the alarm ringtone is used.
        val vid = if (dolgo) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION
        try {
            val zvuk = RingtoneManager.getDefaultUri(vid)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            MediaPlayer().also { pleer = it }.apply {
                // Both kinds play on the alarm stream, so the notification volume setting does not
                // silence them.
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(this@ZvonokSluzhba, zvuk)
                isLooping = true
                // If setDataSource or prepare throws, the player is released and pleer is null
                // again, but the vibration still runs.
                prepare(); start()
            }
        } catch (_: Exception) { pleer?.release(); pleer = null }
        vibro(dolgo)
    }

    private fun vibro(dolgo: Boolean) {
        try {
            val v = getSystemService(Vibrator::class.java)
            // Pattern: 0 ms delay, then three 600 ms pulses separated by 400 ms pauses, 2600 ms in
            // all. Repeat index 0 loops it for important rings; -1 plays it once.
            val uzor = longArrayOf(0, 600, 400, 600, 400, 600)
            v?.vibrate(VibrationEffect.createWaveform(uzor, if (dolgo) 0 else -1))
        } catch (_: Exception) {}
    }

    private fun uvedomlenie(d: Delo, dolgo: Boolean): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(KANAL, "Звонок напоминания",
                NotificationManager.IMPORTANCE_HIGH).apply {
                // The channel is silent so the MediaPlayer is the only sound source, avoiding a
                // doubled tone.
                setSound(null, null)   // звук ведём сами
                description = "Пока звучит напоминание"
            })
        // Each task gets its own request code. FLAG_UPDATE_CURRENT refreshes the "id" extra of an
        // existing intent.
        val ekran = PendingIntent.getActivity(this, id.toInt(),
            Intent(this, ZvonokActivity::class.java).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle((if (d.vazhnoe) "❗ " else "⏰ ") + d.tekst)
            .setContentText(d.vremya ?: "Напоминание")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(dolgo)
        // важное — на весь экран, обычное — по нажатию
        if (dolgo) b.setFullScreenIntent(ekran, true) else b.setContentIntent(ekran)
        // Placeholders built with id 0 get no buttons.
        if (d.id != 0L) {
            b.addAction(0, "✓ Сделано", Napominaniya.knopka(this, Napominaniya.SDELANO, d.id))
            b.addAction(0, "10 мин", Napominaniya.knopka(this, Napominaniya.OTLOZHIT10, d.id))
            b.addAction(0, "Тише", Napominaniya.knopka(this, Napominaniya.ZAMOLCHAT, d.id))
        }
        return b.build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Drops pending tish, retry and queue callbacks, so nothing runs after destruction.
        ruchka.removeCallbacksAndMessages(null)
        unichtozhena = true
        zaglushit()
        super.onDestroy()
    }

    // Звон и вибрация смолкают: и перед голосом привычки, и когда служба закрывается.
    private fun zaglushit() {
        try { pleer?.stop(); pleer?.release() } catch (_: Exception) {}
        pleer = null
        try { getSystemService(Vibrator::class.java)?.cancel() } catch (_: Exception) {}
    }

    companion object {
        /**
         * Every startForeground call uses this number, so each new notification replaces the
         * previous one.
         */
        const val NOMER = 7700
        private const val KANAL = "dela_zvonok"

    }
}
