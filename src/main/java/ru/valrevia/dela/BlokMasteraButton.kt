/*
 * Renders a button, enabled only for non-blank tekst, that runs Master.adminu through
 * blokMasteraFon and clears adminuDlya. blokMasteraFon raises zhdem, runs the action on
 * Dispatchers.IO, toasts any non-null result, then bumps izm and lowers zhdem.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun BlokMasteraButton(
    korutina: CoroutineScope,
    c: Context,
    id: Long,
    tekst: MutableState<String>,
    zhdem: MutableState<Boolean>,
    izm: MutableIntState,
    adminuDlya: MutableState<Pair<Long, String>?>
) {
    // Keyed on korutina, c and id only; tekst is read when clicked, so the latest text is sent.
    val onClick = remember(korutina, c, id) {
        {
            val action = { Master.adminu(c, tekst.value, id) }
            korutina.blokMasteraFon(zhdem, izm, c, action)
            // Runs as soon as the launch is queued, before the action finishes, so adminuDlya is
            // cleared even if the call fails.
            adminuDlya.value = null
        }
    }

    Button(
        onClick = onClick,
        enabled = tekst.value.isNotBlank()
    ) { Text("Адмінам!") }
}

/**
 * Действие «Клинера» в фоне: zhdem на время работы, само действие — не в главном потоке, непустой
 * ответ — тостом, затем izm++ (перечитать) и zhdem выкл.
 */
fun CoroutineScope.blokMasteraFon(zhdem: MutableState<Boolean>, izm: MutableIntState, c: Context, action: () -> String?) {
    zhdem.value = true
    launch {
        val otvet = withContext(Dispatchers.IO) { try { action() } catch (e: Exception) { e.message } }
        if (otvet != null) Toast.makeText(c, otvet, Toast.LENGTH_LONG).show()
        izm.intValue++
        zhdem.value = false
    }
}
