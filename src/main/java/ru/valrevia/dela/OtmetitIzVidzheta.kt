package ru.valrevia.dela

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Действие с виджета на рабочем столе: отметить дело выполненным (или снять отметку,
 * если оно уже сделано). После изменения обновляем виджет, чтобы он не показывал старое.
 */
class OtmetitIzVidzheta : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Without an id the action does nothing, not even a widget refresh.
        val id = parameters[KLYUCH_DELA] ?: return

        withContext(Dispatchers.IO) {
            val baza = Baza(context)
            val delo = baza.delo(id) ?: return@withContext
            if (delo.sdelano) {
                baza.vernut(id)                 // уже сделано → снимаем отметку
            } else {
                Napominaniya.snyat(context, id) // сделали → снимаем напоминание
                baza.sdelano(id)
            }
            // The task is re-read after the change so the reminder matches the new done state.
            baza.delo(id)?.let { Napominaniya.dlyaDela(context, it) } // заново ставим напоминание по делу
            SinhrSet.posleIzmeneniya(context)
        }
        // This runs after the IO block, even when the task was not found.
        Izmeneniya.otmetit()
        VidzhetSegodnya().update(context, glanceId)
    }
}
