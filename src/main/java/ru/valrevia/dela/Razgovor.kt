package ru.valrevia.dela

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build

object Razgovor {
    /// Время окончания последнего разговора.
    @Volatile var konec: Long = 0

    /// Режимы звука, при которых идёт звонок или разговор.
    fun etoRazgovor(rezhimZvuka: Int): Boolean =
        rezhimZvuka == AudioManager.MODE_IN_CALL ||
        rezhimZvuka == AudioManager.MODE_IN_COMMUNICATION ||
        rezhimZvuka == AudioManager.MODE_RINGTONE ||
        rezhimZvuka == AudioManager.MODE_CALL_SCREENING

    /// Ведёт ли запись чужое приложение. Свою запись узнаём по audioSessionId:
    /// для неё важно лишь, заглушена ли она системой.
    fun chuzhayaZapis(am: AudioManager, nasha: Int?): Boolean {
        // The recording session id and silenced flag need API 29, so earlier versions report no
        // recording.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            // Our own session counts only when silenced; other sessions count by audio source.
            am.activeRecordingConfigurations.any { cfg ->
                if (nasha != null && cfg.clientAudioSessionId == nasha) cfg.isClientSilenced
                else cfg.clientAudioSource in ZAPISYVAYUSHCHIE
            }
        } catch (t: Throwable) { false }
    }

    /// Заглушила ли система нашу запись (ищем её по audioSessionId).
    fun nasZaglushili(am: AudioManager, nasha: Int?): Boolean {
        if (nasha == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            am.activeRecordingConfigurations.any { it.clientAudioSessionId == nasha && it.isClientSilenced }
        } catch (t: Throwable) { false }
    }

    /// Идёт ли сейчас хоть какая-нибудь запись.
    fun ktoToPishet(am: AudioManager): Boolean = try {
        // Includes our own recording; any failure counts as no recording.
        am.activeRecordingConfigurations.isNotEmpty()
    } catch (t: Throwable) { false }

    /// Сколько ждать после глушения: если прошло меньше 15 с, прошлое ожидание
    /// удваивается (не меньше 60 с и не больше 5 мин), иначе — 30 с.
    fun zhdatPosleGlusheniya(proshlo: Long, bylo: Long): Long =
        if (proshlo < 15_000) (bylo.coerceAtLeast(30_000) * 2).coerceAtMost(300_000) else 30_000

    /**
     * True for a call audio mode or any recording that uses a call source; errors give false.
     */
    fun idet(c: Context): Boolean {
        return try {
            val am = c.getSystemService(AudioManager::class.java)
            // Without an AudioManager the mode is 0, which is not a call mode.
            val mode = am?.mode ?: 0
            // Разговор: системный режим звонка или чужая запись звонковых источников.
            if (!etoRazgovor(mode) && !(am != null && chuzhoyZvonok(am))) return false
            return true
        } catch (e: Exception) {
            // при сбое проверки считаем, что разговора нет
            false
        }
    }

    /**
     * Comma-separated source codes; an empty string when nothing records or the query fails.
     */
    fun istochniki(am: AudioManager): String {
        return try {
            am.activeRecordingConfigurations.joinToString(",") { cfg -> cfg.clientAudioSource.toString() }
        } catch (t: Throwable) { "" }
    }

    /**
     * Sources used to capture calls and voice communication.
     */
    private val ZVONKOVYE = setOf(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        MediaRecorder.AudioSource.VOICE_CALL,
        MediaRecorder.AudioSource.VOICE_UPLINK,
        MediaRecorder.AudioSource.VOICE_DOWNLINK,
    )
    // Чужая запись: звонковые источники и обычная запись.
    private val ZAPISYVAYUSHCHIE = ZVONKOVYE + setOf(
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.CAMCORDER,
        MediaRecorder.AudioSource.UNPROCESSED,
        MediaRecorder.AudioSource.VOICE_PERFORMANCE,
    )

    /**
     * No session check and no try: our own recording with a call source counts too, and exceptions
     * reach the caller.
     */
    fun chuzhoyZvonok(am: AudioManager): Boolean {
        for (c in am.activeRecordingConfigurations) {
            if (c.clientAudioSource in ZVONKOVYE) return true
        }
        return false
    }
}
