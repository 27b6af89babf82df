/*
 * Keeps the app's settings in the private SharedPreferences file "dela": the morning hint switch
 * and time, the onboarding flag, the evening switch and hour, the five day-hour boundaries and the
 * voice-report switch. Each getter reads the file again and falls back to a built-in default when
 * the key was never saved. Each writer puts its keys into one editor and calls apply, which
 * updates the in-memory values at once and writes to disk in the background.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences

/** Настройки: утренняя подсказка, знакомство, вечер, отчёт голосом и часы дня. */
object Nastroyki {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    fun utroVkl(c: Context) = prefs(c).getBoolean("utro_vkl", true)
    fun utroChas(c: Context) = prefs(c).getInt("utro_chas", 9)
    fun utroMin(c: Context) = prefs(c).getInt("utro_min", 0)
    /**
     * All three keys are written together, so changing just the hour still needs the current
     * switch and minute passed back in.
     */
    fun zapisatUtro(c: Context, vkl: Boolean, chas: Int, min: Int) {
        prefs(c).edit().putBoolean("utro_vkl", vkl).putInt("utro_chas", chas).putInt("utro_min", min).apply()
    }

    fun znakomstvo(c: Context) = prefs(c).getBoolean("znakomstvo", false)
    /**
     * Only ever sets the flag to true, and nothing in this object resets it.
     */
    fun znakomstvoProydeno(c: Context) = prefs(c).edit().putBoolean("znakomstvo", true).apply()

    // --- Вечер ---
    fun vecherVkl(c: Context) = prefs(c).getBoolean("vecher_vkl", true)
    fun vecherChas(c: Context) = prefs(c).getInt("vecher_chas", 21)
    fun zapisatVecher(c: Context, vkl: Boolean, chas: Int) {
        prefs(c).edit().putBoolean("vecher_vkl", vkl).putInt("vecher_chas", chas).apply()
    }
    // --- Часы дня ---
    fun chasy(c: Context) = ChasyDnya(
        utro = prefs(c).getInt("ch_utro", 9),
        obed = prefs(c).getInt("ch_obed", 13),
        posleObeda = prefs(c).getInt("ch_posle", 14),
        vecher = prefs(c).getInt("ch_vecher", 19),
        noch = prefs(c).getInt("ch_noch", 23)
    )
    /**
     * Each hour gets its own key, and chasy rebuilds ChasyDnya with defaults 9, 13, 14, 19 and 23
     * for any key not found; nothing checks that the hours are in order.
     */
    fun zapisatChasy(c: Context, ch: ChasyDnya) {
        prefs(c).edit()
            .putInt("ch_utro", ch.utro).putInt("ch_obed", ch.obed)
            .putInt("ch_posle", ch.posleObeda).putInt("ch_vecher", ch.vecher)
            .putInt("ch_noch", ch.noch).apply()
    }

    fun avtoperenos(c: Context) = true

    // --- Утренний и вечерний отчёт голосом (по умолчанию выключено) ---
    fun golosomUtroVecher(c: Context) = prefs(c).getBoolean("golos_utro_vecher", false)
    fun zapisatGolosom(c: Context, vkl: Boolean) = prefs(c).edit().putBoolean("golos_utro_vecher", vkl).apply()
}
