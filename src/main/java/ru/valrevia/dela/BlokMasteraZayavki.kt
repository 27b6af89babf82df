/*
 * Renders the master's block: a refresh button, a line showing data freshness, three filter chips,
 * a list of apartment rows, a hint and a logout button. The caller supplies the apartment triples
 * and the shared states. Refresh goes through korutina.blokMasteraFon with zhdem, izm and c, and
 * the button is disabled while zhdem is true. Tapping a row writes its code into otkryta, and
 * logout calls Master.vyyti and then bumps izm. The chosen filter and whether the list is expanded
 * are kept in remembered state inside invoke.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/** Блок мастера: обновление данных, фильтры и список квартир с заявками. В «Можно ехать» — только
 *  квартиры с очередью 0/1; все квартиры видны в «Все». */
class BlokMasteraZayavki(
    private val korutina: CoroutineScope,
    private val c: Context,
    private val kogda: Long,
    private val zad: List<Master.Zadacha>,
    private val kv: List<Triple<String, Master.Zaselenie?, List<Master.Zadacha>>>,
    private val zhdem: MutableState<Boolean>,
    private val izm: MutableIntState,
    private val otkryta: MutableState<String?>,
) {
    /**
     * Draws into the caller's Column. All the lists are rebuilt from kv on each recomposition, so
     * they always match what the caller passed in.
     */
    @Composable
    operator fun ColumnScope.invoke() {

            // While zhdem is true, the button is disabled and its label changes, so no second
            // refresh can be started from this button.
            Button(
                onClick = {
                    korutina.blokMasteraFon(zhdem, izm, c) { Master.obnovit(c) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !zhdem.value,
            ) { NadpisObnovleniya(zhdem) }
            // kogda is in epoch milliseconds, and a value of zero or less hides this line. The
            // time uses the device zone, and the hour is not padded, for example 9:05.
            if (kogda > 0) {
                val moi = zad.count { it.moya }
                val t = Instant.ofEpochMilli(kogda).atZone(ZoneId.systemDefault()).toLocalTime()
                val vr = "%d:%02d".format(t.hour, t.minute)
                Text(
                    "Заявок ${zad.size}, моих $moi · данные на $vr",
                    color = OazisCveta.seryy, fontSize = 12.sp,
                )
            }

        // Holds the key of the selected chip. It starts on ekhat and survives recomposition.
        val filtr = remember { mutableStateOf("ekhat") } // ekhat | moi | vse
        // An apartment with no settlement data counts as queue 3, so it never appears here. Queue
        // 0 or 1 passes.
        val ekhat = kv.filter { (it.second?.ochered() ?: 3) <= 1 } // только очередь 0..1
        // An apartment counts as mine when at least one of its tasks has moya set.
        val moi = kv.filter { (_, _, z) -> z.any { it.moya } }
        val vse = kv
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for ((kod, nadpis) in listOf(
                "ekhat" to "Можно ехать · ${ekhat.size}",
                "moi" to "Мои · ${moi.size}",
                "vse" to "Все · ${vse.size}",
            )) {
                FilterChip(
                    selected = filtr.value == kod,
                    onClick = { filtr.value = kod },
                    label = { NadpisFiltra(nadpis) },
                )
            }
        }
        // Any key other than ekhat or moi falls back to the full list.
        val spisok = when (filtr.value) {
            "ekhat" -> ekhat
            "moi" -> moi
            else -> vse
        }
        // Лента — короткая: первые 8, остальное раскрываем по запросу.
        val vsego = spisok.size
        // Keyed on the filter, so switching chips collapses the list again.
        val raskryt = remember(filtr.value) { mutableStateOf(false) }
        val maloKartochek = if (raskryt.value) spisok else spisok.take(8)
        // The ekhat filter gets its own message; the other filters just say the list is empty.
        if (spisok.isEmpty()) {
            Text(
                if (filtr.value == "ekhat") "Свободных квартир с заявками сейчас нет." else "Пусто.",
                color = OazisCveta.seryy, fontSize = 13.sp,
            )
        }
        for ((kvart, p, zz) in maloKartochek) {
            val o = p?.ochered()
            // A null settlement, or any queue outside 0..2, shows the white marker.
            val znak = when (o) { 0 -> "🟢"; 1 -> "🟡"; 2 -> "🔴"; else -> "⚪" }
            val moikol = zz.count { it.moya }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { otkryta.value = kvart }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("$znak $kvart", fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // A missing settlement gets fallback text, and the count of mine is added only
                    // when it is above zero.
                    Text(
                        "${p?.slovami() ?: "заселяемость неизвестна"} · заявок ${zz.size}${if (moikol > 0) " · моих $moikol" else ""}",
                        color = OazisCveta.seryy, fontSize = 12.sp, maxLines = 1,
                    )
                }
                Text("›", color = OazisCveta.seryy, fontSize = 22.sp)
            }
        }
        // Counts the hidden rows: with 11 apartments, 8 cards show plus "ещё 3 →". Once expanded,
        // the button stays hidden until the filter changes.
        if (!raskryt.value && vsego > 8) {
            TextButton(onClick = { raskryt.value = true }) { Text("ещё ${vsego - 8} →") }
        }
        Text(
            "«Взять в работу с закрытием дат» и «ремонт сделан» — в «Клинере»: они меняют брони.",
            color = OazisCveta.seryy, fontSize = 11.sp,
        )
        // Выход
        TextButton(
            onClick = {
                Master.vyyti(c)
                izm.intValue++
            },
        ) { NadpisVykhoda() }
    }
}

/** Надпись кнопки обновления: пока ждём ответа — «Обновляю…». */
@Composable
fun NadpisObnovleniya(zhdem: MutableState<Boolean>) {
    // Reads the same zhdem as the button's enabled flag, so the label and the disabled state
    // switch together.
    Text(if (zhdem.value) "Обновляю…" else "🔄 Обновить заявки")
}

@Composable
fun NadpisFiltra(nadpis: String) {
    Text(nadpis, fontSize = 13.sp)
}

@Composable
fun NadpisVykhoda() {
    Text("Выйти из «Клинера»")
}
