package ru.valrevia.dela

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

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
    // Keyed only on scope, context and id; the states are read through .value at click time, so
    // the latest text still applies.
    val onClick = remember(korutina, c, id) {
        {
            // Reads tekst when the action runs, not when clicked.
            val action = { Master.adminu(c, tekst.value, id) }
            korutina.blokMasteraFon(zhdem, izm, c, action)
            adminuDlya.value = null
        }
    }

    // Disabled while the text is blank.
    Button(
        onClick = onClick,
        enabled = tekst.value.isNotBlank()
    ) { Text("Адмінам!") }
}
