/*
 * Decides whether the user counts as driving, and draws a feedback form. zaRulem combines the
 * active mode id with a vehicle check and turns any failure into false. EkranOtzyva keeps four
 * draft strings bound to text fields, plus the reply from the last send. Pressing the button
 * builds text with Otzyv.tekst, sends it with Otzyv.otpravit, shows the returned string and clears
 * the drafts.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Голос сюрпризов: только когда едешь/за рулём.
fun zaRulem(c: Context): Boolean = try {
    // The vehicle check runs only if the mode id is not "za_rulem". Any Throwable from either
    // lookup gives false, so a failure means "not driving" instead of a crash.
    Rezhimy.aktivnyyId(c) == "za_rulem" || Mashina.vMashine(c)
} catch (_: Throwable) { false }

// Экран отзыва: четыре поля, кнопка отправки и ответ после отправки.
@Composable
fun EkranOtzyva(c: Context) {
    // Drafts held by remember survive recomposition but not the screen being recreated, so typed
    // text is lost then.
    var nravitsya by remember { mutableStateOf("") }
    var meshaet by remember { mutableStateOf("") }
    var neHvataet by remember { mutableStateOf("") }
    var drugoe by remember { mutableStateOf("") }
    var rezultat by remember { mutableStateOf("") }

    Column(Modifier.fillMaxWidth()) {
        Text(
            "\u0420\u0430\u0441\u0441\u043a\u0430\u0436\u0438\u0442\u0435, \u043a\u0430\u043a\u0438\u043c \u0434\u043e\u043b\u0436\u043d\u043e \u0441\u0442\u0430\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435. \u0427\u0438\u0442\u0430\u0435\u043c \u0432\u0441\u0451 \u2014 \u043f\u043e \u043e\u0442\u0437\u044b\u0432\u0430\u043c \u0440\u0435\u0448\u0430\u0435\u043c, \u0447\u0442\u043e \u0434\u0435\u043b\u0430\u0442\u044c \u0434\u0430\u043b\u044c\u0448\u0435.",
            fontSize = 13.sp
        )
        OutlinedTextField(
            nravitsya, { nravitsya = it },
            Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text("Что нравится") },
            minLines = 2
        )
        OutlinedTextField(
            meshaet, { meshaet = it },
            Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text("Что мешает") },
            minLines = 2
        )
        OutlinedTextField(
            neHvataet, { neHvataet = it },
            Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text("Чего не хватает") },
            minLines = 2
        )
        OutlinedTextField(
            drugoe, { drugoe = it },
            Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text("Другое") },
            minLines = 2
        )
        // Otzyv.tekst gets the missing-features text first, unlike the on-screen order. Clearing
        // the drafts after sending turns the button off again, because no field is left non-blank.
        // A form with only spaces also keeps the button off.
        Button(
            onClick = {
                rezultat = Otzyv.otpravit(c, Otzyv.tekst(neHvataet, nravitsya, meshaet, drugoe))
                nravitsya = ""
                meshaet = ""
                neHvataet = ""
                drugoe = ""
            },
            modifier = Modifier.padding(top = 8.dp),
            // Отправка доступна, если заполнено хотя бы одно поле
            enabled = listOf(nravitsya, meshaet, neHvataet, drugoe).any { it.isNotBlank() }
        ) {
            Text("Отправить")
        }
        // The last reply stays visible until the next send replaces it.
        if (rezultat.isNotEmpty()) {
            Text(rezultat, fontSize = 13.sp)
        }
    }
}
