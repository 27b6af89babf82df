package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent

/**
 * Автопауза музыки на время речи и возобновление после.
 */
object Muzyka {

    /** Наш аудиофокус временно забрал чужой звук (выставляет слушатель фокуса). */
    @Volatile var chuzhoyZvuk = false

    private fun readPreferences(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
    private var glubina = 0 // вложенные взять/отдать — с системой работаем только на нулевой глубине

    private val slushatelFokusa = AudioManager.OnAudioFocusChangeListener { fc ->
        chuzhoyZvuk = fc == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                fc == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
    }

    fun pauza(c: Context): Boolean = true

    private fun knopka(am: AudioManager, kod: Int) {
        try {
            val t = SystemClock.uptimeMillis()
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, kod, 0))
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, kod, 0))
        } catch (_: Throwable) {}
    }

    /** Ждём, пока уйдёт чужой звук, но не дольше [maksMs]; затем флаг сбрасывается. */
    fun zhdatChuzhoy(maksMs: Long = 8_000L) {
        val t0 = SystemClock.uptimeMillis()
        while (chuzhoyZvuk && SystemClock.uptimeMillis() - t0 < maksMs) {
            try { Thread.sleep(100) } catch (_: InterruptedException) { return }
        }
        chuzhoyZvuk = false
    }

    /** Берёт аудиофокус на время речи. Если пауза включена, а музыка играла и после
     *  взятия фокуса всё ещё играет, — ставит её на паузу медиа-кнопкой. */
    fun vzyat(c: Context): Fokus {
        synchronized(this) { if (glubina++ > 0) return Fokus(null, false, false) }
        val am = c.getSystemService(AudioManager::class.java) ?: return Fokus(null, false, false)
        val pauzaVkl = pauza(c)
        val igrala = try { am.isMusicActive } catch (_: Throwable) { false }
        var zapros: Any? = null
        try {
            zapros = AudioFocusRequest.Builder(
                if (pauzaVkl) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            )
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(slushatelFokusa)
                .build()
            am.requestAudioFocus(zapros)
        } catch (_: Throwable) { zapros = null }
        val zhatKnopku = pauzaVkl && igrala
        var pauzaKnopkoy = false
        if (zhatKnopku) {
            // даём плееру отреагировать на потерю фокуса; если всё ещё играет — жмём паузу сами
            try { Thread.sleep(400) } catch (_: InterruptedException) {}
            if (am.isMusicActive) { knopka(am, KeyEvent.KEYCODE_MEDIA_PAUSE); pauzaKnopkoy = true }
        }
        return Fokus(zapros, igrala, pauzaKnopkoy)
    }

    fun otdat(c: Context, f: Fokus?) {
        synchronized(this) { glubina = maxOf(0, glubina - 1); if (glubina > 0) return } // ещё не последний вызов — фокус держим
        chuzhoyZvuk = false
        val am = c.getSystemService(AudioManager::class.java) ?: return
        try { (f?.zapros as? AudioFocusRequest)?.let { am.abandonAudioFocusRequest(it) } }
        catch (_: Throwable) {}
        // Музыку возобновляем, только если vzyat застал её играющей.
        if (f != null && f.igrala && pauza(c)) {
            try { Thread.sleep(if (f.pauzaKnopkoy) 200L else 900L) } catch (_: InterruptedException) {}
            if (!am.isMusicActive) knopka(am, KeyEvent.KEYCODE_MEDIA_PLAY)
        }
    }

    class Fokus(val zapros: Any?, val igrala: Boolean, val pauzaKnopkoy: Boolean)
}
