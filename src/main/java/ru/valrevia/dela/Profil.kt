/*
 * Keeps the user's name, gender and informal/formal choice in memory, loaded from the "dela"
 * preferences by zagruzit. zapisat cleans the name, saves it and then reloads, so readers see the
 * stored values. ty and rod pick phrase variants from this state.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.SharedPreferences

/** Профиль: имя, пол и обращение „на ты“/„на вы“. Нужен, чтобы помощник обращался по имени и в нужном роде. */
object Profil {
    const val M = "m"
    const val ZH = "zh"

    @Volatile var imya: String = ""; private set
    @Volatile var pol: String = ""; private set   // "m" | "zh" | ""
    @Volatile var naTy: Boolean = false; private set

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dela", Context.MODE_PRIVATE)

    fun zagruzit(c: Context) {
        prefs(c).let {
            imya = it.getString("profil_imya", "") ?: ""
            pol = it.getString("profil_pol", "") ?: ""
            naTy = it.getBoolean("profil_ty", false)
        }
    }

    fun zapisat(c: Context, imya: String, pol: String, naTy: Boolean) {
        // Keeps only letters, spaces and hyphens, collapses whitespace, then capitalizes the first
        // letter: "  оля2 " becomes "Оля".
        val raw = imya.trim().replace(Regex("[^\\p{L} -]"), "").replace(Regex("\\s+"), " ")
        val name = if (raw.isEmpty()) "" else raw.substring(0, 1).uppercase() + raw.substring(1)
        prefs(c).edit()
            .putString("profil_imya", name)
            .putString("profil_pol", pol)
            .putBoolean("profil_ty", naTy)
            .apply()
        // Copies the name to "avtor" only while that key is blank, so an existing author is never
        // overwritten.
        if (c.getSharedPreferences("dela", Context.MODE_PRIVATE).getString("avtor", "").isNullOrBlank()
            && name.isNotEmpty()) {
            c.getSharedPreferences("dela", Context.MODE_PRIVATE).edit().putString("avtor", name).apply()
        }
        zagruzit(c)
    }

    /** ", Имя" или "". */
    fun sImenem(): String = if (imya.isNotBlank()) ", $imya" else ""

    /** Выбрать вариант „на ты“ или „на вы“ в зависимости от сохранённого обращения. */
    fun ty(naTy: String, naVy: String): String = if (this.naTy) naTy else naVy

    /**
     * Formal address wins over gender: when naTy is false, vy is returned whatever pol holds.
     * Otherwise "zh" picks zhen, and any other pol, including empty, picks muzh.
     */
    fun rod(muzh: String, zhen: String, vy: String): String = when {
        !naTy -> vy
        pol == ZH -> zhen
        else -> muzh
    }
}
