package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Общий запуск обновления содержимого виджета (по желанию — с синхронизацией). */
object Vidzhety {
    fun obnovit(c: Context, sinhr: Boolean = true) {
        Izmeneniya.otmetit()
        if (sinhr) SinhrSet.posleIzmeneniya(c)
        // The application context is kept so the background coroutine holds no Activity.
        val app = c.applicationContext
        // An unscoped coroutine outlives the caller; runCatching swallows update failures.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching { VidzhetSegodnya().updateAll(app!!) }
        }
    }

    /**
     * Intent на открытие приложения. golos=true — открыть сразу в голосовом режиме.
     */
    fun otkryt(c: Context, golos: Boolean): Intent =
        Intent(c, GlavnayaActivity::class.java).apply {
            // Отдельный ACTION на каждый режим: extras не участвуют в Intent#filterEquals.
            action = if (golos) "ru.valrevia.dela.GOLOS" else "ru.valrevia.dela.OTKRYT"
            putExtra("golos", golos)
            // NEW_TASK allows starting from a non-Activity context, such as a widget.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
}
