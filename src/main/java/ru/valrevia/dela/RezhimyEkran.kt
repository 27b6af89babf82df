/*
 * Settings screen pieces for modes. One card checks once whether the companion driving app is
 * installed, then either launches it or opens its install page. A block lists modes and the active
 * one from Rezhimy and opens an edit dialog for one of them. The dialog edits a local copy and
 * writes only through Rezhimy.sokhranit or Rezhimy.udalit. The shared obnovit counter goes up
 * after each permission or role result and after the dialog closes, which makes the block read the
 * list and the active id again.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Карточка-указатель на приложение «За рулём»: открыть его, если установлено, иначе — страница установки.
@Composable
fun KartochkaZarulem() {
    val context = LocalContext.current
    // remember has no key, so the install check runs once while this card stays in composition;
    // installing the app meanwhile does not change the card until it is composed anew.
    val est = remember { Svyaz.estZarulem(context) }
    Razdel("🚗", "Чтение сообщений в машине — в «Оазис · За рулём»") {
        Text(
            if (est) "Режимы «За рулём» и «Такси», чтение и ответы на сообщения, расшифровка голосовых — в приложении «За рулём». Дела, которые вы надиктуете там, появятся здесь. Пока оно слушает, «Дела» отдают ему микрофон."
            else "Режимы «За рулём», «Такси» и чтение сообщений переезжают в отдельное приложение «Оазис · За рулём» — со своим помощником. Дела, надиктованные в машине, будут приходить сюда. Пока его нет — режимы работают здесь, как раньше.",
            fontSize = 13.sp, color = OazisCveta.seryy
        )
        if (est) {
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and then the click does nothing; FLAG_ACTIVITY_NEW_TASK lets startActivity work even
            // when the context is not an Activity.
            OutlinedButton(
                onClick = {
                    val zapusk = context.packageManager.getLaunchIntentForPackage(Svyaz.ZARULEM)
                    if (zapusk != null) context.startActivity(zapusk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
                content = { Text("🗨 Открыть «За рулём»") }
            )
        } else {
            // Opens the page in whatever app handles ACTION_VIEW for this URI.
            OutlinedButton(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://apps.example/oazis/zarulem/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
                content = { Text("Установить «Оазис · За рулём»") }
            )
        }
    }
}

// Блок «Режимы»: список режимов и окно правки выбранного.
@Composable
fun BlokRezhimov(version: Int) {
    val context = LocalContext.current
    // The State object itself is kept as well as the delegate so that BlokRezhimovContent can bump
    // the same counter; each change of the value re-keys the two remembers below.
    val obnovitState = remember { mutableIntStateOf(0) }
    var obnovit by obnovitState
    // The list and the active id are read again whenever the caller's version or the local counter
    // changes, and at no other time.
    val spisok = remember(version, obnovit) { Rezhimy.spisok(context) }
    val aktivnyy = remember(version, obnovit) { Rezhimy.aktivnyyId(context) }
    // Non-null means the dialog below is shown for that mode; the State is passed to the content
    // so it can pick the mode to edit.
    val izmenyaemyyState = remember { mutableStateOf<Rezhim?>(null) }
    var izmenyaemyy by izmenyaemyyState

    // Both launchers ignore the actual result and only bump the counter, so the screen rereads its
    // state after returning from the permission prompt or the system screen.
    val dostupy = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { obnovit++ }
    val roliLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { obnovit++ }

    Razdel("🚗", "Режимы: за рулём, такси, работа…") {
        // When no mode is active, aktivnyy is passed as an empty string rather than null.
        with(BlokRezhimovContent(spisok, version, context, aktivnyy ?: "", obnovitState, izmenyaemyyState, roliLauncher, dostupy)) { invoke() }
    }

    // Closing the dialog, whether after a save, a delete or a cancel, clears the selection and
    // bumps the counter so the list shows any change.
    izmenyaemyy?.let { rezhim ->
        OknoRezhima(rezhim) { izmenyaemyy = null; obnovit++ }
    }
}

/**
 * Edits a copy r taken when the dialog enters composition; the title and the delete button go by
 * the untouched rezhim. Save is enabled only for a non-blank name, trims it and then closes;
 * tapping outside or Отмена closes without writing.
 */
@Composable
private fun OknoRezhima(rezhim: Rezhim, zakryt: () -> Unit) {
    val context = LocalContext.current
    var r by remember { mutableStateOf(rezhim) }

    // Local helper: a switch with a label that takes the remaining row width through weight(1f).
    @Composable
    fun Galka(podpis: String, znachenie: Boolean, priIzmenenii: (Boolean) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = znachenie, onCheckedChange = priIzmenenii)
            Spacer(Modifier.width(8.dp))
            Text(podpis, modifier = Modifier.weight(1f), fontSize = 14.sp)
        }
    }

    AlertDialog(
        onDismissRequest = zakryt,
        title = { Text(if (rezhim.nazvanie.isEmpty()) "Новый режим" else "${rezhim.znak} ${rezhim.nazvanie}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Название у готовых режимов не меняется.
                if (!r.gotovyy) OutlinedTextField(
                    value = r.nazvanie, onValueChange = { r = r.copy(nazvanie = it) },
                    label = { Text("Название режима") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                // Presets overwrite several fields at once and leave the name, kogo, tekst and
                // sprashivat as they are; the two presets differ only in zvonki, "vse" against
                // "izbr".
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedButton(content = { Text("Только долгое", fontSize = 12.sp) }, onClick = {
                        r = r.copy(lenty = true, zvonki = "vse", povtornyy = false, ozvuchivat = false,
                            smsNaZvonok = false, smsNaSms = false, otvetMessenger = false)
                    })
                    OutlinedButton(content = { Text("Тихий вечер", fontSize = 12.sp) }, onClick = {
                        r = r.copy(lenty = true, zvonki = "izbr", povtornyy = false, ozvuchivat = false,
                            smsNaZvonok = false, smsNaSms = false, otvetMessenger = false)
                    })
                }
                Text("Звонки", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each pair is the code stored in zvonki and its label; a chip shows as
                    // selected when its code equals the current value.
                    listOf("vse" to "Все", "izbr" to "Только избранные", "voobshche" to "Вообще без напоминаний").forEach { (cod, podpis) ->
                        FilterChip(selected = r.zvonki == cod, onClick = { r = r.copy(zvonki = cod) },
                            label = { Text(podpis) })
                    }
                }
                // The repeated-call and SMS-on-rejected switches are hidden for "vse", but their
                // values stay in r and are saved as they are.
                if (r.zvonki != "vse") {
                    Galka("Повторный звонок за 3 минуты — пропускать (вдруг срочно)", r.povtornyy) {
                        r = r.copy(povtornyy = it)
                    }
                    Galka("На сброшенный звонок — ответить СМС", r.smsNaZvonok) {
                        r = r.copy(smsNaZvonok = it)
                    }
                }
                // These two switches show whatever zvonki is.
                Galka("На входящую СМС — ответить СМС", r.smsNaSms) { r = r.copy(smsNaSms = it) }
                Galka("Отвечать в мессенджерах (только в личных чатах)", r.otvetMessenger) {
                    r = r.copy(otvetMessenger = it)
                }
                // The reply text field appears once any of the three auto-replies is on; tekst is
                // kept even while the field is hidden.
                if (r.smsNaZvonok || r.smsNaSms || r.otvetMessenger) {
                    OutlinedTextField(
                        value = r.tekst, onValueChange = { r = r.copy(tekst = it) },
                        label = { Text("Текст ответа") }, modifier = Modifier.fillMaxWidth()
                    )
                }

                Text("Сообщения", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                Galka("Озвучивать входящие («Входящее от … Прочитать?», потом «Ответить?»)", r.ozvuchivat) {
                    r = r.copy(ozvuchivat = it)
                }
                // The sender filter applies to both reading aloud and messenger replies, so it
                // shows when either is on.
                if (r.ozvuchivat || r.otvetMessenger) {
                    Text("Чьи сообщения", fontSize = 13.sp, color = OazisCveta.seryy)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("vse" to "Все", "kontakty" to "Только мои контакты",
                            "izbr_kontakty" to "Только избранные контакты").forEach { (cod, podpis) ->
                            FilterChip(selected = r.kogo == cod, onClick = { r = r.copy(kogo = cod) },
                                label = { Text(podpis) })
                        }
                    }
                    // The hint follows kogo; any code without its own branch, "vse" included,
                    // falls to the all-messages line.
                    Text(
                        when (r.kogo) {
                            "lichnye" -> "Группы, беседы, каналы, сообщества, лайки, рассылки (банки, магазины) и боты — молча пропускаю."
                            "kontakty" -> "Только люди из телефонной книги — имя в мессенджере должно совпадать с именем в контактах."
                            "izbr_kontakty" -> "Только контакты со звёздочкой (имя в мессенджере = имя в контактах)."
                            else -> "Все сообщения, и из групп."
                        },
                        fontSize = 12.sp, color = OazisCveta.seryy
                    )
                }
                // Asking before reading only matters when messages are read aloud, so the switch
                // is hidden otherwise.
                if (r.ozvuchivat) Galka("Спрашивать перед чтением", r.sprashivat) { r = r.copy(sprashivat = it) }
                // Always shown, whatever the call and message settings are.
                Galka("Закрыть ленты в Оазисе, пока режим включён", r.lenty) { r = r.copy(lenty = it) }

                // Чего не хватает, чтобы режим заработал.
                val nehvataet = Rezhimy.nehvataet(context, r)
                // nehvataet is worked out again on each recomposition from the current r, so the
                // warning follows the switches before anything is saved.
                if (nehvataet.isNotEmpty()) {
                    Text("Не хватает разрешений: ${nehvataet.joinToString(", ")} — кнопки под списком режимов.",
                        fontSize = 12.sp, color = KRASNYY)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (r.nazvanie.isNotBlank()) { Rezhimy.sokhranit(context, r.copy(nazvanie = r.nazvanie.trim())); zakryt() }
                },
                enabled = r.nazvanie.isNotBlank(),
                content = { Text("Сохранить") }
            )
        },
        dismissButton = {
            Row {
                // Delete is offered only for a saved mode that is not built in: gotovyy marks
                // built-in modes, and an empty original name marks a new one. It removes by id and
                // then closes.
                if (!rezhim.gotovyy && rezhim.nazvanie.isNotEmpty()) {
                    TextButton(content = { Text("Удалить") }, onClick = {
                        Rezhimy.udalit(context, rezhim.id); zakryt()
                    })
                }
                // Cancel drops the edited copy without writing anything.
                TextButton(content = { Text("Отмена") }, onClick = zakryt)
            }
        }
    )
}
