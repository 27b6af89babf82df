/*
 * Builds the app's share text and sends it through the system share chooser, in a plain variant
 * and an invitation-code variant. prilozheniem shares the plain text at once. Okno is a Compose
 * dialog that, when Testery.mozhno allows it, first asks Testery.kodPriglasheniya for a code and
 * an expiry and only then shares. Both paths end in otpravit, which opens the chooser and then
 * records the share through Sbor.sobytie, tagged "obychnaya" or "testovaya". The dialog's only
 * state is the zagr flag, which disables the test button while a code request is pending.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// =====================================================================
// "Поделиться приложением" — системный лист «Поделиться». Две версии:
//   - обычная: ссылка на страницу обычной версии
//   - тестовая: ссылка на страницу тестовой версии, а в текст
//     вшивается свежий код приглашения и дата, до которой он действует.
// Обе версии уходят через системный «Поделиться».
// Факт шаринга шлём в сбор.
// =====================================================================
object Podelitsya {

    const val SSYLKA_OBYCHNAYA = "https://app.example/oazis/dela/obychnaya/"
    const val SSYLKA_RUSTORE = "https://www.rustore.ru/catalog/app/ru.valrevia.dela"
    const val SSYLKA_TEST = "https://app.example/oazis/test/"

    /**
     * The plain text embeds only the first link constant, through string interpolation.
     */
    fun tekstObychnoy(): String =
        "«Дела» — ежедневник голосом: скажи дело — запишет по дням и напомнит. " +
            "Без интернета и регистрации. Скачать: $SSYLKA_OBYCHNAYA"

    /**
     * kod and doo are inserted exactly as given, with no checks. In Okno they are the first and
     * second parts of the pair passed to the kodPriglasheniya callback.
     */
    fun tekstTestovoy(kod: String, doo: String): String =
        "Попробуй «Дела» — ежедневник с голосовым помощником (тестовая версия). " +
            "Скачать и как поставить: $SSYLKA_TEST\n" +
            "Код приглашения: $kod (действует до $doo). В тестовой версии разработчику " +
            "уходят данные для настройки — условия покажет приложение при входе."

    /**
     * chto labels only the recorded event and never goes into the intent.
     */
    private fun otpravit(c: Context, tekst: String, chto: String) {
        // ACTION_SEND with type text/plain lets any app that accepts plain text show up in the
        // chooser. The subject is fixed, and the body is tekst.
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Приложение «Дела»")
            .putExtra(Intent.EXTRA_TEXT, tekst)
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity. The event
        // below is sent once startActivity returns, so it records that the chooser opened, not
        // which target was picked. If startActivity throws, no event is sent.
        c.startActivity(
            Intent.createChooser(share, "Поделиться приложением")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Сам факт шаринга.
        Sbor.sobytie(c, "podelilis_prilozheniem", chto)
    }

    // Обычная — сразу системный «Поделиться», без окна.
    fun prilozheniem(c: Context) = otpravit(c, tekstObychnoy(), chto = "obychnaya")

    // Тестовая — окно с выбором варианта. Пока просят код, на кнопке крутится
    // «Получаю код…», она блокируется, чтоб не кликнули дважды.
    @Composable
    fun Okno(c: Context, zakryt: () -> Unit) {
        // remember keeps zagr across recompositions, but the flag starts again at false each time
        // the dialog re-enters composition.
        var zagr by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = zakryt,
            confirmButton = {
                TextButton(onClick = zakryt) { Text("Закрыть") }
            },
            title = { Text("Поделиться приложением") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Тестовая — только если Testery.mozhno разрешает.
                    if (Testery.mozhno(c)) {
                        // zagr is set before the request, so enabled = !zagr ignores repeat taps
                        // until the callback clears it.
                        Button(
                            onClick = {
                                zagr = true
                                Testery.kodPriglasheniya(c) { k ->
                                    zagr = false
                                    // On null the dialog stays open and zagr is already false, so
                                    // the user can tap again to retry.
                                    if (k == null) {
                                        Toast.makeText(c, "Нет связи с сервером — код не получен", Toast.LENGTH_LONG).show()
                                    } else {
                                        otpravit(c, tekstTestovoy(k.first, k.second), chto = "testovaya")
                                        // The dialog closes only after a code has arrived and the
                                        // chooser has been started.
                                        zakryt()
                                    }
                                }
                            },
                            enabled = !zagr,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (zagr) "Получаю код…" else "🧪 Тестовую — по приглашению") }
                        Text(
                            "С кодом приглашения: человек привязан к вам как к ведущему, " +
                                "сбор для настройки у него включён, в «Тестировщиках» его можно заблокировать.",
                            fontSize = 12.sp, color = OazisCveta.seryy
                        )
                    }
                    // The plain path needs no request. It shares and closes the dialog in the same
                    // click.
                    OutlinedButton(
                        onClick = { otpravit(c, tekstObychnoy(), chto = "obychnaya"); zakryt() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Обычную ссылку — в Play / RuStore") }
                    Text(
                        "Без сбора, без функций тестировщика, без интернета.",
                        fontSize = 12.sp, color = OazisCveta.seryy
                    )
                }
            }
        )
    }
}
