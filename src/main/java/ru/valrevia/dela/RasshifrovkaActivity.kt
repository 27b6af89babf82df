/*
 * Shows a screen that transcribes a shared or opened audio file on the phone. onCreate takes the
 * Uri from an ACTION_SEND stream extra or from the intent data. A background thread then decodes
 * it with Rasshifrovka.zvuk and transcribes it with GigaAM when GigaAM.est reports it, otherwise
 * with Rasshifrovka.tekst. The thread and the Compose UI share two mutableStateOf holders,
 * sostoyanie for status and tekst for the result, so each status write redraws the screen. Once
 * text is present, buttons save it as a task, read it aloud or share it.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * SelectionContainer lets the user select and copy the transcript.
 */
@Composable private fun SelectionContainerText(t: String) {
    SelectionContainer {
        Text(t, fontSize = 17.sp, modifier = Modifier.padding(top = 12.dp))
    }
}

/**
 * Расшифровка голосового/аудио-файла прямо в телефоне.
 * Принимает «Поделиться» или открытие аудио-файла. Распознаёт в фоновом потоке
 * (GigaAM, если модель есть, иначе Rech), мы только показываем прогресс и текст.
 */
class RasshifrovkaActivity : ComponentActivity() {

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val ctx: Context = this
        // For any action other than ACTION_SEND, such as opening a file, the Uri comes from
        // intent.data. API 33 and up use the typed getParcelableExtra.
        val uri: Uri? = if (intent?.action == Intent.ACTION_SEND) {
            if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
        } else intent?.data

        // With no Uri, "Нет файла" stays shown and no thread starts.
        val sostoyanie = mutableStateOf(if (uri == null) "Нет файла" else "Готовлю…")
        val tekst = mutableStateOf("")

        if (uri != null) {
            // Decoding and recognition run off the main thread and write the state holders from
            // there.
            Thread {
                try {
                    val est = GigaAM.est(ctx)
                    // Нет GigaAM и распознавание ещё не готово — ждём его подготовки до 90 секунд.
                    if (!est && Rech.asr == null) {
                        sostoyanie.value = "Загружаю распознавание…"
                        val lock = CountDownLatch(1)
                        Rech.podgotovit(ctx) { lock.countDown() }
                        // Returns when podgotovit calls back or after 90 s. If Rech.asr is still
                        // null, Rasshifrovka.tekst then throws its "still loading" error, caught
                        // below.
                        lock.await(90, TimeUnit.SECONDS)
                    }
                    sostoyanie.value = "Раскладываю звук…"
                    val fs = Rasshifrovka.zvuk(ctx, uri)
                    // Whole seconds of audio at Rech.CHASTOTA; for example, 480,000 samples give
                    // 30.
                    val dlit = Mediya.sekund(fs.size / Rech.CHASTOTA)
                    val model = if (est) " моделью GigaAM" else ""
                    sostoyanie.value = "Расшифровываю ($dlit)$model…"
                    // The engine follows est as read at the start, even if Rech finished loading
                    // meanwhile.
                    val t = if (est) GigaAM.tekst(ctx, fs) { p ->
                        sostoyanie.value = "Расшифровываю GigaAM… $p %"
                    } else Rasshifrovka.tekst(fs) { p ->
                        sostoyanie.value = "Расшифровываю… $p %"
                    }
                    // Turns a whitespace-only result into "", so the result block stays hidden.
                    tekst.value = t.ifBlank { "" }
                    sostoyanie.value = if (t.isBlank()) "Слов не разобрала — возможно, тихо или не по-русски."
                                       else "Готово"
                    // голосом дочитать, если Стоп не включён
                    if (t.isNotBlank() && !Stop.vkl(ctx)) Govorun.skazatIZhdat(ctx, "Расшифровка голосового. $t", true)
                } catch (e: Throwable) {
                    sostoyanie.value = "Не получилось: ${e.message ?: e.javaClass.simpleName}. " +
                        "Этот формат телефон не раскладывает."
                }
            }.start()
        }

        setContent { OazisTema { Surface(Modifier.fillMaxSize()) {
            // The column scrolls, so long transcripts fit on screen.
            Column(
                Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top
            ) {
                Text("🎤 Расшифровка голосового", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Прямо в телефоне, без интернета.", fontSize = 13.sp)
                Text(sostoyanie.value, Modifier.padding(top = 8.dp), fontSize = 14.sp)
                if (tekst.value.isNotBlank()) {
                    SelectionContainerText(tekst.value)
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Saves only the first 300 characters as a task dated today in ISO form
                        // with Povtor.NET, then calls Napominaniya.vse.
                        Button(onClick = {
                            Baza(ctx).dobavit(tekst.value.take(300), LocalDate.now().toString(), null, Povtor.NET)
                            Napominaniya.vse(ctx)
                            sostoyanie.value = "✅ Записала делом на сегодня"
                        }) { Text("Сохранить как дело") }
                        // skazatIZhdat is called on a new thread, off the main thread.
                        OutlinedButton(onClick = { Thread { Govorun.skazatIZhdat(ctx, tekst.value, true) } .start() }) { Text("🔊 Прочитать") }
                        OutlinedButton(onClick = {
                            ctx.startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tekst.value),
                                "Отправить текст"))
                        }, Modifier.padding(top = 4.dp)) { Text("↗ Отправить") }
                    }
                }
                TextButton(onClick = { finish() }, Modifier.padding(top = 12.dp)) { Text("Закрыть") }
            }
        } } }
    }
}
