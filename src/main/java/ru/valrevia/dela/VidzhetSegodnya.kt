package ru.valrevia.dela

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VidzhetSegodnya : GlanceAppWidget() {
    // Дела на сегодня читаются из базы в фоне, затем отрисовываются.
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Database work stays off the main thread; provideContent starts only after it finishes.
        suspend fun zagruzit() = withContext(Dispatchers.IO) {
            val b = Baza(context)
            // Runs before moiZaDni so the query sees its result.
            if (Nastroyki.avtoperenos(context)) b.perenestiProsrochennoe()
            b.moiZaDni(
                LocalDate.now(),
                LocalDate.now(),
            )
        }
        val prochitano = Izmeneniya.nomer
        val dela = zagruzit()
        provideContent {
            // A running widget session is not started again by update(): the list is read anew
            // whenever Izmeneniya.nomer moves on from the one it was read at.
            val nomer = Izmeneniya.nomer
            val tekushchie by produceState(dela, nomer) { if (nomer != prochitano) value = zagruzit() }
            Segodnya(context, tekushchie)
        }
    }
}
