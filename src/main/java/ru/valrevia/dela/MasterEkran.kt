/*
 * Shows a handyman panel that either collects credentials to link an account or, once linked,
 * lists cached requests and apartments with dialogs for one apartment and for messaging an
 * administrator. Every network or disk action goes through the local fon helper, which runs it on
 * the IO dispatcher, toggles the shared busy flag and then bumps the izm counter. Values
 * remembered under the keys kod and izm are re-read after each such job. The counter and flag are
 * passed as state objects to child blocks, so their actions disable and refresh this screen the
 * same way.
 */
package ru.valrevia.dela

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Блок хоум-мастера: подключение к «Клинеру», заявки и заселённость закреплённых квартир.
@Composable
fun BlokMastera(kod: Int) {
    val ctx = LocalContext.current
    val korutina = rememberCoroutineScope()
    // Changing this counter is the only trigger, besides kod, for re-reading the link status,
    // cache and apartment list.
    val izmS = remember { mutableIntStateOf(0) }
    var izm by izmS
    val zhdemS = remember { mutableStateOf(false) }
    var zhdem by zhdemS
    // Re-evaluated after every background job, so a successful login switches the panel to the
    // linked view on the next recomposition.
    val svyazan = remember(kod, izm) { Master.svyazan(ctx) }

    // Работа в фоне: пока идёт — кнопки выключены; потом данные перечитываются, итог показывается тостом.
    fun fon(blok: () -> String?) = korutina.launch {
        zhdem = true
        val r = withContext(Dispatchers.IO) { blok() }
        zhdem = false; izm++
        if (r != null) Toast.makeText(ctx, r, Toast.LENGTH_LONG).show()
    }

    if (!svyazan) {
        Razdel("🔧", "Хоум-мастер «Клинера»") {
            var telefon by remember { mutableStateOf("") }
            // Inside this block kod names the text field state and shadows the function parameter.
            var kod by remember { mutableStateOf("") }
            var parol by remember { mutableStateOf("") }
            Text(
                "Если вы хоум-мастер в «Клинере» — подключите: заявки и заселяемость " +
                    "квартир будут здесь, рядом со сменой. По желанию.",
                color = OazisCveta.seryy, fontSize = 13.sp
            )
            // Основной вход: телефон и присланный на него код.
            OutlinedTextField(value = telefon, onValueChange = { telefon = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = {
                    fon {
                        Master.zaprositKod(telefon)
                    }
                }, enabled = telefon.filter { it.isDigit() }.length >= 10 && !zhdem) {
                    Text("Получить код")
                }
                Spacer(Modifier.width(6.dp))
                OutlinedTextField(value = kod, onValueChange = {
                    kod = it.filter { c -> c.isDigit() }.take(6)
                }, modifier = Modifier.weight(1f), label = { Text("Код") }, singleLine = true)
            }
            Button(onClick = {
                fon {
                    // A non-null message from voyti stops the chain and is shown. Otherwise
                    // obnovit runs, and only if it also returns null does the success text appear.
                    Master.voyti(ctx, telefon, kod) ?: Master.obnovit(ctx) ?: "Подключено ✓"
                }
            }, modifier = Modifier.fillMaxWidth(),
                enabled = kod.length >= 4 && !zhdem) { Text("Войти") }
            // Запасной путь — разовый код входа от администратора.
            Text("или разовый код входа от администратора " +
                "(в «Клинере»: Сотрудники → карточка → код входа):",
                color = OazisCveta.seryy, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typed text is uppercased before it is stored, so the eight-character check below
                // counts the uppercased value.
                OutlinedTextField(value = parol, onValueChange = { parol = it.uppercase() },
                    modifier = Modifier.weight(1f), label = { Text("Код входа") }, singleLine = true)
                Spacer(Modifier.width(6.dp))
                Button(onClick = {
                    fon {
                        Master.voytiPoKodu(ctx, parol) ?: Master.obnovit(ctx) ?: "Подключено ✓"
                    }
                }, enabled = parol.length >= 8 && !zhdem) { Text("Войти") }
            }
        }
        // Stops composition here, so nothing below is composed while unlinked.
        return
    }

    // kogda is the cache time in epoch milliseconds, compared against the current clock below.
    val (zayavki, _, kogda) = remember(kod, izm) { Master.kesh(ctx) }
    val kvartiry = remember(kod, izm) { Master.poKvartiram(ctx) }
    // Обновляем в фоне, если кэш старше 15 минут.
    LaunchedEffect(Unit) {
        // The threshold is 15 × 60 × 1000 = 900000 ms. The effect is keyed on Unit, so it checks
        // only when the block first enters composition, using the kogda read at that moment.
        if (System.currentTimeMillis() - kogda > 15 * 60 * 1000L) {
            fon { Master.obnovit(ctx) }
        }
    }

    // Holds the name of the apartment whose dialog is open, or null when no dialog is shown.
    val otkryta = remember { mutableStateOf<String?>(null) }
    // Holds the request id and address for the administrator message dialog. Null keeps that
    // dialog hidden.
    val adminuDlya = remember { mutableStateOf<Pair<Long, String>?>(null) }
    // A blank name is turned into null so the title gets no trailing separator.
    val imyaMastera = Master.imya(ctx).ifBlank { null }
    Razdel("🔧", "Заявки мастера" + (imyaMastera?.let { " · $it" } ?: "")) {
        with(BlokMasteraZayavki(korutina, ctx, kogda, zayavki, kvartiry, zhdemS, izmS, otkryta)) { invoke() }
    }

    // Квартира открывается окном: заселяемость, её заявки и кнопки.
    val nazv = otkryta.value
    val otkrytaK = kvartiry.firstOrNull { it.first == nazv }
    // If a refresh removes the apartment from the list, the dialog disappears even though otkryta
    // still holds the name.
    if (nazv != null && otkrytaK != null) {
        AlertDialog(
            onDismissRequest = { otkryta.value = null },
            confirmButton = { TextButton(onClick = { otkryta.value = null }) { Text("Ок") } },
            title = { Text(nazv) },
            text = { KvartiraMasteraContent(otkrytaK.second, otkrytaK.third, nazv, korutina, ctx, zhdemS, izmS, adminuDlya, otkryta)() },
        )
    }

    val vybor = adminuDlya.value
    if (vybor != null) {
        val (zid, adres) = vybor
        // Remembered inside the if-branch, so the draft text starts empty each time the dialog is
        // opened again.
        val tekst = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adminuDlya.value = null },
            confirmButton = { BlokMasteraButton(korutina, ctx, zid, tekst, zhdemS, izmS, adminuDlya) },
            dismissButton = { TextButton(onClick = { adminuDlya.value = null }) { Text("Отмена") } },
            title = { Text("Администратору: $adres") },
            text = {
                OutlinedTextField(
                    value = tekst.value, onValueChange = { tekst.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("течёт кран, нужен сантехник после 15") }
                )
            }
        )
    }
}
