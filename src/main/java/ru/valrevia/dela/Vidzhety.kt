/*
 * Draws the home-screen "Сегодня" widget and starts its refreshes. Vidzhety.obnovit asks every
 * placed VidzhetSegodnya to redraw, and otkryt builds the intents that open GlavnayaActivity.
 * Segodnya lays out a header with the done count, two round Knopka buttons and one row per task. A
 * task's checkbox runs OtmetitIzVidzheta with the task's id under KLYUCH_DELA, and the list then
 * changes only when the widget reloads it.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.CheckBox
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** Общий запуск обновления содержимого виджета (по желанию — с синхронизацией). */
object Vidzhety {
    fun obnovit(c: Context, sinhr: Boolean = true) {
        // Izmeneniya.otmetit runs before updateAll, so any change it makes to Izmeneniya.nomer is
        // already in place when widget sessions recompose.
        Izmeneniya.otmetit()
        // With sinhr = false the call redraws the widget without SinhrSet.posleIzmeneniya.
        if (sinhr) SinhrSet.posleIzmeneniya(c)
        val app = c.applicationContext
        // A new scope on every call, tied to no lifecycle, so obnovit returns at once and the
        // redraw finishes later on Dispatchers.Default.
        CoroutineScope(Dispatchers.Default).launch {
            // The coroutine keeps only the application context, not c. runCatching drops any
            // failure of updateAll, so a failed redraw leaves no trace.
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
            // GlavnayaActivity reads the mode from this extra.
            putExtra("golos", golos)
            // NEW_TASK lets the intent start from the widget, outside any activity. CLEAR_TOP
            // reuses a running GlavnayaActivity and closes the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
}

/**
 * ARGB values with alpha FF, so each colour is fully opaque.
 */
internal val ZELENYY = Color(0xFF2E8B6E)
private val FON = Color(0xFFF7FAF8)
internal val TEKST = Color(0xFF14261F)
internal val SERYY = Color(0xFF5B6B64)

/**
 * The callback reads the task's id under this key, and its Long type matches the Delo.id passed in
 * each checkbox action.
 */
internal val KLYUCH_DELA = ActionParameters.Key<Long>("delo")

@Composable
internal fun Segodnya(context: Context, dela: List<Delo>) {
    // With five tasks of which two are done, the header shows "2 из 5".
    val sdelano = dela.count { it.sdelano }
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(FON)
            .cornerRadius(20.dp)
            .padding(10.dp)
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // defaultWeight gives this column all the width the buttons leave, so the buttons sit
            // at the right edge.
            Column(
                modifier = GlanceModifier.defaultWeight()
                    .clickable(actionStartActivity(Vidzhety.otkryt(context, golos = false)))
            ) {
                Text(
                    "Сегодня",
                    style = TextStyle(
                        color = ColorProvider(ZELENYY),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Text(
                    if (dela.isEmpty()) "дел нет" else "$sdelano из ${dela.size}",
                    style = TextStyle(color = ColorProvider(SERYY), fontSize = 12.sp)
                )
            }
            // Only this button opens the app in voice mode. "＋" and taps on the title or a task
            // all open it normally.
            Knopka("🎤", Vidzhety.otkryt(context, golos = true))
            Spacer(modifier = GlanceModifier.width(6.dp))
            Knopka("＋", Vidzhety.otkryt(context, golos = false))
        }
        if (dela.isEmpty()) {
            Text(
                "Свободный день. Нажмите 🎤 и скажите, что сделать.",
                modifier = GlanceModifier.padding(top = 8.dp),
                style = TextStyle(color = ColorProvider(SERYY), fontSize = 13.sp)
            )
        } else {
            LazyColumn(modifier = GlanceModifier.fillMaxSize().padding(top = 4.dp)) {
                // itemId ties each row to Delo.id, so rows keep their identity when the list is
                // redrawn.
                items(dela.size, itemId = { dela[it].id }) { i ->
                    val delo = dela[i]
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 1.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The tick shown comes from delo.sdelano. A tap only sends the task's id
                        // to OtmetitIzVidzheta.
                        CheckBox(
                            checked = delo.sdelano,
                            onCheckedChange = actionRunCallback<OtmetitIzVidzheta>(
                                actionParametersOf(KLYUCH_DELA to delo.id)
                            )
                        )
                        // For a time of "09:30" on an important task, the row reads "09:30  ❗"
                        // followed by the text. With a null time there is no prefix.
                        val vremya = delo.vremya?.let { "$it  " } ?: ""
                        // A done task is grey and struck through. Long text stops after two lines.
                        Text(
                            vremya + (if (delo.vazhnoe) "❗" else "") + delo.tekst,
                            modifier = GlanceModifier.defaultWeight()
                                .clickable(actionStartActivity(Vidzhety.otkryt(context, golos = false))),
                            style = TextStyle(
                                color = ColorProvider(if (delo.sdelano) SERYY else TEKST),
                                fontSize = 14.sp,
                                textDecoration = if (delo.sdelano) TextDecoration.LineThrough
                                else TextDecoration.None
                            ),
                            maxLines = 2
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun Knopka(znak: String, intent: Intent) {
    // A corner radius of 19 dp, half the 38 dp size, makes the button a circle.
    Box(
        modifier = GlanceModifier
            .size(38.dp)
            .background(ZELENYY)
            .cornerRadius(19.dp)
            .clickable(actionStartActivity(intent)),
        contentAlignment = Alignment.Center
    ) {
        Text(znak, style = TextStyle(color = ColorProvider(Color.White), fontSize = 18.sp))
    }
}
