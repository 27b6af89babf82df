/*
 * Two Razdel card sections for work. The first drives a shift without a fixed schedule through
 * SvobodnyyGrafik (start, break, resume, end) and stores an hourly rate and an optional Rezhimy
 * mode for the shift. The second lists work tasks from Rabota and adds new ones. Both take a
 * counter n that keys their reads, and each action calls perechitat after it writes.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Свободный график: начать, перерыв, продолжить, закончить; ставка и режим на время смены. */
@Composable
fun RazdelSvobodnogoGrafika(n: Int, perechitat: () -> Unit) {
    val c = LocalContext.current
    val baza = remember { Baza(c) }
    var soob by remember { mutableStateOf("") }
    // The open shift is re-read when n changes and also when soob changes. Each shift button
    // stores its returned message in soob, so a new message refreshes the buttons even if n stays
    // the same.
    val sm = remember(n, soob) { tekushchayaSmena(baza) }
    Razdel("⏱", "Смена без графика") {
        Text(SvobodnyyGrafik.skolko(c, baza, "сегодня", LocalDate.now()), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // sm is null when no shift is open, and then only Start is offered. An open shift
            // shows Resume while on a break or Break otherwise, and always shows End.
            if (sm == null) Button({ soob = SvobodnyyGrafik.nachat(c, baza); perechitat() }) { Text("Начать смену") }
            else {
                if (sm.naPereryve) OutlinedButton({ soob = SvobodnyyGrafik.prodolzhit(baza); perechitat() }) { Text("Продолжить") }
                else OutlinedButton({ soob = SvobodnyyGrafik.pereryv(baza); perechitat() }) { Text("Перерыв") }
                Button({ soob = SvobodnyyGrafik.zakonchit(c, baza); perechitat() }) { Text("Закончить") }
            }
        }
        if (soob.isNotEmpty()) Text(soob, fontSize = 13.sp)
        // A stored rate of 0 or less starts the field empty rather than showing 0. These remember
        // calls have no keys, so rate and mode are read from settings only when this part first
        // enters composition.
        var stavka by remember { mutableStateOf(SvobodnyyGrafik.stavka(c).takeIf { it > 0 }?.toString() ?: "") }
        var rezhim by remember { mutableStateOf(SvobodnyyGrafik.rezhim(c)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only digits are kept, up to 6 of them, so the largest value, 999999, still fits in
            // an Int. An empty field saves as 0 through toIntOrNull.
            OutlinedTextField(stavka, { stavka = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), singleLine = true,
                label = { Text("Ставка ₽ в час") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            TextButton({ SvobodnyyGrafik.zapisatNastroyki(c, stavka.toIntOrNull() ?: 0, rezhim) }) { Text("Сохранить") }
        }
        Text("Режим на время смены", fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (listOf("" to "Без режима") + Rezhimy.spisok(c).map { it.id to it.nazvanie }).forEach { (id, nazv) ->
                FilterChip(rezhim == id, { rezhim = id; SvobodnyyGrafik.zapisatNastroyki(c, stavka.toIntOrNull() ?: 0, id) }, { Text(nazv) })
            }
        }
    }
}

/** Задачи по работе: сводка, новая задача. */
@Composable
fun RazdelZadachPoRabote(n: Int, perechitat: () -> Unit) {
    val c = LocalContext.current
    val baza = remember { Baza(c) }
    // The task list is re-read only when n changes.
    val zadachi = remember(n) { Rabota.zadachi(baza) }
    var nov by remember { mutableStateOf("") }
    Razdel("💼", "Задачи по работе") {
        if (zadachi.isEmpty()) Text("Задач по работе нет.", fontSize = 13.sp, color = OazisCveta.seryy)
        // Empty lambdas are passed for the edit and move actions, so those actions do nothing in
        // this section.
        zadachi.forEach { d -> Stroka(d, c, {}, {}, perechitat) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(nov, { nov = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Новая задача по работе") })
            // The button is disabled for blank input. After adding a task it clears the field,
            // refreshes widgets through Vidzhety, and then calls perechitat.
            TextButton({ Rabota.dobavit(c, baza, nov); nov = ""; Vidzhety.obnovit(c); perechitat() }, enabled = nov.isNotBlank()) { Text("Добавить") }
        }
    }
}
