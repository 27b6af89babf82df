package ru.valrevia.dela

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Тема приложения: светлая, тёмная или как в системе. Выбор хранится в
 * настройках «dela» под ключом «tema».
 */
object Tema {
    // Режимы: светлый, как в системе, тёмный.
    const val SVET = "svet"
    const val SISTEMA = "sistema"
    const val TEMN = "temn"

    /** Выбранный режим (слово из SVET/SISTEMA/TEMN). */
    var rezhim by mutableStateOf(SVET)

    /** Тёмен ли сам режим Android — учтём лишь когда выбран «sistema». */
    var sistemaTemnaya by mutableStateOf(false)

    /** Итог: включать ли тёмную палитру. */
    val temnaya: Boolean
        get() = rezhim == TEMN || (rezhim == SISTEMA && sistemaTemnaya)

    fun zagruzit(c: Context) {
        rezhim = c.getSharedPreferences("dela", Context.MODE_PRIVATE)
            .getString("tema", SISTEMA) ?: SISTEMA
        sistemaTemnaya = (c.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun zapisat(c: Context, r: String) {
        c.getSharedPreferences("dela", Context.MODE_PRIVATE)
            .edit().putString("tema", r).apply()
        rezhim = r
    }
}
