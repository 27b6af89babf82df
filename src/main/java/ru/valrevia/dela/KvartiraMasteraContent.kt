/*
 * Renders one block as a scrolling column with three parts: an occupancy line colored by
 * zaselenie's ochered value, then each task with its deadline, owner label and buttons, then a
 * button that opens the apartment. The task buttons pass their work to blokMasteraFon together
 * with the shared zhdem and izm states, and they are disabled while zhdem is true. The last button
 * writes to adminuDlya and otkryta, which belong to the caller.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/** Содержимое блока мастера: заселяемость, задачи и их кнопки. */
internal class KvartiraMasteraContent(
    private val zaselenie: Master.Zaselenie?,
    private val spisok: List<Master.Zadacha>,
    private val nazv: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val zhdem: MutableState<Boolean>,
    private val izm: MutableIntState,
    private val adminuDlya: MutableState<Pair<Long, String>?>,
    private val otkryta: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        // Only the first character is uppercased, using Locale.ROOT, so "полная" becomes "Полная".
        // An empty string stays empty, and a null zaselenie gives the fixed fallback text.
        val sl = zaselenie?.slovami()?.let { s ->
            if (s.isNotEmpty()) s.substring(0, 1).uppercase(Locale.ROOT) + s.substring(1) else s
        } ?: "Заселяемость неизвестна"
        val och = zaselenie?.ochered()
        // ochered values 0, 1 and 2 each get their own color. Any other value, including null when
        // zaselenie is null, uses OazisCveta.seryy.
        val col = when (och) {
            0 -> Color(0xFF2E7D32)
            1 -> Color(0xFFF9A825)
            2 -> KRASNYY
            else -> OazisCveta.seryy
        }
        Text(sl, color = col, fontWeight = FontWeight.SemiBold)
        // Sorting a Boolean in descending order puts tasks with moya true first. The sort is
        // stable, so each group keeps its order from spisok.
        for (z in spisok.sortedByDescending { it.moya }) {
            Column(Modifier.padding(top = 10.dp)) {
                Text(z.nazvanie, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (z.opisanie.isNotBlank()) {
                    Text(z.opisanie, fontSize = 13.sp)
                }
                // With a srok and moya true, this reads "срок <date> · моя". moya is checked
                // before nichya, so it wins when both are true.
                val meta = listOfNotNull(
                    z.srok?.let { "срок ${Master.data(it)}" },
                    when {
                        z.moya -> "моя"
                        z.nichya -> "свободная"
                        else -> "у: ${z.kto}"
                    },
                ).joinToString(" · ")
                Text(meta, color = OazisCveta.seryy, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (z.nichya) {
                        // also returns the result of vzyat after running Master.obnovit, so the
                        // refresh happens inside the lambda that is handed over.
                        OutlinedButton(
                            onClick = { scope.blokMasteraFon(zhdem, izm,
                                context, { Master.vzyat(context, z.id).also { Master.obnovit(context) } }) },
                            enabled = !zhdem.value,
                        ) { Text("Взять") }
                    }
                    if (z.moya) {
                        Button(
                            onClick = { scope.blokMasteraFon(zhdem, izm,
                                context, { Master.sdelano(context, z.id).also { Master.obnovit(context) } }) },
                            enabled = !zhdem.value,
                        ) { Text("Сделано") }
                    }
                }
            }
        }
        // spisok.first() throws on an empty list, so this button needs at least one task.
        TextButton(onClick = {
            adminuDlya.value = spisok.first().kvartiraId to nazv
            otkryta.value = null
        }) { Text("Открыть эту квартиру") }
    }
    }
}
