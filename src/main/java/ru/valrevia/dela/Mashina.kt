package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

// громкость мультимедиа: поднять до доли максимума и потом вернуть прежнюю
object Mashina {

    const val MIN_GROMKOST = 0.8f   // сколько от полной подняться, не ниже этого

    private fun p(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    // поднимать ли громкость; сейчас всегда да
    fun gromche(c: Context): Boolean = true

    // звук сейчас выводится в Bluetooth (A2DP или BLE-колонка)?
    fun vMashine(c: Context): Boolean = try {
        // Any failure to query devices counts as no Bluetooth output.
        val am = c.getSystemService(AudioManager::class.java)!!
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                (Build.VERSION.SDK_INT >= 31 && it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
        }
    } catch (e: Throwable) { false }

    // пытается поднять громкость мультимедиа до доли максимума. Возвращает прежнюю громкость
    // (чтобы потом вернуть) или -1, если поднимать не пришлось / не нужно.
    fun podnyat(c: Context): Int {
        try {
            val am = c.getSystemService(AudioManager::class.java)!!
            val maks = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val est = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // With a maximum of 15, nado is (15 * 0.8).toInt() = 12, because fractions are
            // truncated.
            val nado = (maks * MIN_GROMKOST).toInt()
            if (gromche(c) && est < nado) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, nado, 0)
                // The old level is returned only when the volume changed, so vernut restores just
                // what was raised.
                return est
            }
        } catch (e: Throwable) {}
        // Also returned when any AudioManager call fails.
        return -1
    }

    fun vernut(c: Context, bylo: Int) {
        // A negative value means nothing was raised, so the volume stays as it is.
        if (bylo < 0) return
        try { c.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, bylo, 0) } catch (e: Throwable) {}
    }

    const val TISHINA_MS = 900
}
