/*
 * Compose screens for habits: a strip of today's habits with tap-to-toggle chips, a habits section
 * that opens create and edit dialogs, and the dialog itself. Each composable builds its own Baza
 * and reads every habit together with its marks, caching that list under the nomer key. Writes go
 * straight to Baza. Afterwards the perechitat callback runs, so the caller can change nomer and
 * force a reread. The dialog keeps its edits in local remembered state and writes them to Baza
 * only when Готово is pressed; saving or archiving also calls Podtalkivanie.postavitVse through
 * the gotovo callback.
 */
package ru.valrevia.dela

import android.app.TimePickerDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * The literal is above Int range, so the constant is a Long. It is passed as cvet only when a
 * habit is created; the edit path passes no colour to Baza.
 */
internal const val CVET_PRIVYCHKI = 0xFF43A047 // зелёный цвет привычек

// Полоса сегодняшних привычек: зелёная плашка с чипсами.
// Нажатие по чипсу отмечает привычку выполненной или снимает отметку.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PolosaPrivychek(nomer: Int, perechitat: () -> Unit) {
    val kontekst = LocalContext.current
    // remember keeps one Baza for as long as this composable stays in the composition, instead of
    // opening one on every recomposition.
    val baza = remember { Baza(kontekst) }
    // The list is reread only when nomer changes. After a toggle, the chips show the new state
    // only if the caller changes nomer in response to perechitat.
    val spisok = remember(nomer) {
        baza.privychki().map { p -> p to baza.otmetkiPrivychki(p.id) }
    }
    // With no habits the strip draws nothing at all, not even its header.
    if (spisok.isEmpty()) return
    // Read on every recomposition, so a strip left open past midnight compares against the new day
    // on its next recomposition.
    val segodnya = LocalDate.now()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(OazisCveta.zelenyyFon)
            .padding(10.dp),
    ) {
        Text(
            "🌱 Привычки сегодня",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            spisok.forEach { (p, otmetki) ->
                val sdelana = segodnya in otmetki
                val procent = SilaPrivychki.procent(p, otmetki)
                // Example: a done habit at 40 % reads "✓ Walk · 40%"; an undone one with okno
                // "07:00-10:00" reads "○ Walk · 07:00-10:00"; with okno null only the name follows
                // the circle.
                val metka = if (sdelana) {
                    "✓ ${p.nazvanie} · $procent%"
                } else {
                    "○ ${p.nazvanie}${p.okno?.let { " · $it" } ?: ""}"
                }
                FilterChip(
                    selected = sdelana,
                    onClick = {
                        if (baza.pereklyuchitPrivychku(p.id)) {
                            // The toast appears only when pereklyuchitPrivychku returns true. The
                            // percentage is recomputed from freshly read marks, because the cached
                            // otmetki predate the toggle. The widget refresh and perechitat below
                            // run whichever way the toggle went.
                            Toast.makeText(
                                kontekst,
                                "Отлично! «${p.nazvanie}» — сила ${SilaPrivychki.procent(p, baza.otmetkiPrivychki(p.id))} %",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        // обновляем виджеты
                        Vidzhety.obnovit(kontekst)
                        perechitat()
                    },
                    label = {
                        Text(metka)
                    },
                )
            }
        }
    }
}

/**
 * Takes the same nomer-keyed list as the strip and holds the open or closed state of both dialogs.
 */
@Composable
fun RazdelPrivychek(nomer: Int, perechitat: () -> Unit) {
    val kontekst = LocalContext.current
    val baza = remember { Baza(kontekst) }
    val spisok = remember(nomer) {
        baza.privychki().map { p -> p to baza.otmetkiPrivychki(p.id) }
    }
    // The MutableState objects themselves are kept, not just their values, so
    // RazdelPrivychekContent can receive them and open a dialog by writing to them.
    val novaya = remember { mutableStateOf(false) }
    var pokazatNovuyu by novaya
    val pravka = remember { mutableStateOf<Privychka?>(null) }
    var redaktiruem by pravka
    // Seeded once from Podtalkivanie.vkl; a change of nomer does not reread it.
    val podtalk = remember { mutableStateOf(Podtalkivanie.vkl(kontekst)) }
    val segodnya = LocalDate.now()

    Razdel("🌱", "Привычки") {
        // The empty-state hint is shown above the content, which is still composed, so the
        // controls that open the dialogs stay reachable.
        if (spisok.isEmpty()) {
            Text("Привычек пока нет. Начни с одной, совсем простой.")
        }
        RazdelPrivychekContent(spisok, pravka, segodnya, novaya, kontekst, podtalk)
    }

    // Closing with zakryt only clears the flag. Only gotovo also calls postavitVse and perechitat,
    // so a cancelled dialog changes nothing outside the UI.
    if (pokazatNovuyu) {
        NovayaPrivychkaDialog(
            ishodnaya = null,
            zakryt = { pokazatNovuyu = false },
            gotovo = {
                pokazatNovuyu = false
                Podtalkivanie.postavitVse(kontekst)
                perechitat()
            },
        )
    }
    // The edit dialog is shown whenever redaktiruem holds a habit; setting it back to null removes
    // the dialog.
    redaktiruem?.let { p ->
        NovayaPrivychkaDialog(
            ishodnaya = p,
            zakryt = { redaktiruem = null },
            gotovo = {
                redaktiruem = null
                Podtalkivanie.postavitVse(kontekst)
                perechitat()
            },
        )
    }
}

/**
 * Serves both for creating (ishodnaya null) and for editing. Every field is seeded from ishodnaya
 * only on first composition, because remember has no key, so showing a different habit needs a
 * fresh dialog instance. A new habit starts at 7 times a week, 30 days and no reminders.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NovayaPrivychkaDialog(
    ishodnaya: Privychka?,
    zakryt: () -> Unit,
    gotovo: () -> Unit,
) {
    val kontekst = LocalContext.current
    val baza = remember { Baza(kontekst) }
    var nazvanie by remember { mutableStateOf(ishodnaya?.nazvanie ?: "") }
    var raz by remember { mutableIntStateOf(ishodnaya?.razVNedelyu ?: 7) }
    var napominaniya by remember { mutableStateOf(ishodnaya?.vseNapominaniya() ?: emptyList()) }
    var okno by remember { mutableStateOf(ishodnaya?.okno) }
    var srok by remember { mutableIntStateOf(ishodnaya?.dneyCel ?: 30) }
    var zachem by remember { mutableStateOf(ishodnaya?.zachem ?: "") }
    var minimum by remember { mutableStateOf(ishodnaya?.minimum ?: "") }

    // Выбор времени в формате «ЧЧ:ММ», начиная с времени tekushchee
    fun vremya(kontekst: Context, tekushchee: String, vybrano: (String) -> Unit) {
        // tekushchee must start with two integer parts separated by ':'; destructuring takes the
        // first two. For example, "09:00" gives 9 and 0, and the picker opens at 9:00 in 24-hour
        // mode.
        val (chas, minuta) = tekushchee.split(":").map { it.toInt() }
        // The picked hour and minute are zero-padded, so 7 and 5 come back as "07:05".
        TimePickerDialog(
            kontekst, { _, c, m -> vybrano("%02d:%02d".format(c, m)) }, chas, minuta, true,
        ).show()
    }

    AlertDialog(
        onDismissRequest = zakryt,
        title = {
            Text(if (ishodnaya == null) "Новая привычка" else "Привычка")
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OutlinedTextField(
                    value = nazvanie,
                    onValueChange = { nazvanie = it },
                    label = { Text("Что сделать") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Name presets are offered only for new habits. They are never shown as selected,
                // and tapping one replaces the whole name.
                if (ishodnaya == null) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        GOTOVYE_PRIVYCHKI.forEach {
                            FilterChip(
                                selected = false,
                                onClick = { nazvanie = it },
                                label = { Text(it) },
                            )
                        }
                    }
                }
                Zagolovok("Как часто")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A stored raz other than 7, 5 or 3 shows no chip as selected, but it is kept
                    // unless a chip is tapped.
                    listOf(7 to "каждый день", 5 to "5 раз в неделю", 3 to "3 раза в неделю")
                        .forEach { (skolko, podpis) ->
                            FilterChip(
                                selected = raz == skolko,
                                onClick = { raz = skolko },
                                label = { Text(podpis) },
                            )
                        }
                }
                Zagolovok("Срок")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // As with frequency, a stored srok outside 21, 30 and 60 survives untouched
                    // unless a chip is tapped.
                    listOf(21, 30, 60).forEach { d ->
                        FilterChip(
                            selected = srok == d,
                            onClick = { srok = d },
                            label = { Text("$d дней") },
                        )
                    }
                }
                Zagolovok("Удобное время")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = okno == null,
                        onClick = { okno = null },
                        label = { Text("Не важно") },
                    )
                    // Each OKNA pair's first element is the chip label and its second is the
                    // stored window string, which is what okno is compared against.
                    OKNA.forEachIndexed { i, (_, s) ->
                        FilterChip(
                            selected = okno == s,
                            onClick = { okno = s },
                            label = { Text(OKNA[i].first) },
                        )
                    }
                    // A custom window is any non-null okno that matches none of the OKNA values;
                    // only then is the last chip selected and labelled with it.
                    val svoyo = okno?.takeIf { o -> OKNA.none { it.second == o } }
                    FilterChip(
                        selected = svoyo != null,
                        onClick = {
                            vremya(kontekst, svoyo?.substringBefore("-") ?: "09:00") { okno = "$it-" + java.time.LocalTime.parse(it).plusHours(3) }
                        },
                        label = {
                            Text(svoyo ?: "Своё время…")
                        },
                    )
                }
                Zagolovok("Напоминания")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = napominaniya.isEmpty(),
                        onClick = { napominaniya = emptyList() },
                        label = { Text("Без напоминаний") },
                    )
                    // The four fixed times toggle in and out. New ones are appended, so tapping
                    // 18:00 and then 07:00 gives ["18:00", "07:00"], and 18:00 becomes vremya when
                    // a new habit is saved.
                    listOf("07:00", "12:00", "14:00", "18:00").forEach { v ->
                        FilterChip(
                            selected = v in napominaniya,
                            onClick = {
                                napominaniya = if (v in napominaniya)
                                    napominaniya - v else napominaniya + v
                            },
                            label = { Text(v) },
                        )
                    }
                    // A picked time already in the list is ignored, so reminders never repeat.
                    FilterChip(
                        selected = false,
                        onClick = {
                            vremya(kontekst, okno ?: "09:30") { v ->
                                if (v !in napominaniya) napominaniya = napominaniya + v
                            }
                        },
                        label = { Text("+ своё время…") },
                    )
                    // Custom reminders get their own chips, since the fixed chips cannot show
                    // them. Tapping one removes it.
                    napominaniya.filterNot { it in listOf("07:00", "12:00", "14:00", "18:00") }
                        .forEach { v ->
                            FilterChip(
                                selected = true,
                                onClick = { napominaniya = napominaniya - v },
                                label = { Text("$v ✕") },
                            )
                        }
                }
                Zagolovok("Зачем мне это")
                OutlinedTextField(
                    value = zachem,
                    onValueChange = { zachem = it },
                    placeholder = { Text("Например: чтобы было больше сил") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                Text(
                    "Своими словами — именно это помощник напомнит, если день будет пропущен.",
                    color = OazisCveta.seryy,
                    fontSize = 11.sp,
                )
                Zagolovok("Минимум, если совсем нет сил")
                OutlinedTextField(
                    value = minimum,
                    onValueChange = { minimum = it },
                    placeholder = { Text("3 минуты, одно упражнение, десять шагов") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Маленький шаг засчитывается — так привычка не обрывается в плохой день.",
                    color = OazisCveta.seryy,
                    fontSize = 11.sp,
                )
            }
        },
        confirmButton = {
            val mozhno = nazvanie.isNotBlank()
            TextButton(
                enabled = mozhno,
                onClick = {
                    if (ishodnaya == null) {
                        // vremya receives the first reminder in tap order, or null when there are
                        // no reminders; the full list goes in napominaniya.
                        baza.dobavitPrivychku(
                            nazvanie = nazvanie.trim(),
                            razVNedelyu = raz,
                            vremya = napominaniya.firstOrNull(),
                            cvet = CVET_PRIVYCHKI,
                            napominaniya = napominaniya,
                            okno = okno,
                            dneyCel = srok,
                            zachem = zachem.trim(),
                            minimum = minimum.trim(),
                        )
                    } else {
                        // copy only gathers the edited fields. izmenitPrivychku receives them one
                        // by one, and the copied object is not kept after the call.
                        ishodnaya.copy(
                            nazvanie = nazvanie.trim(),
                            razVNedelyu = raz,
                            napominaniya = napominaniya,
                            okno = okno,
                            dneyCel = srok,
                            zachem = zachem.trim(),
                            minimum = minimum.trim(),
                        ).also { baza.izmenitPrivychku(it.id, it.nazvanie, it.razVNedelyu, it.napominaniya, it.zachem, it.minimum, it.okno, it.dneyCel) }
                    }
                    gotovo()
                },
            ) { Text("Готово") }
        },
        dismissButton = {
            if (ishodnaya != null) {
                // у существующей привычки вместо отмены — удаление
                TextButton(
                    onClick = {
                        baza.arkhivPrivychki(ishodnaya.id)
                        Vidzhety.obnovit(kontekst)
                        gotovo()
                    },
                ) { Text("Удалить") }
            } else {
                // For a new habit, cancelling just closes the dialog; nothing is written and
                // gotovo is not called.
                TextButton(onClick = zakryt) { Text("Отменить") }
            }
        },
    )
}

/**
 * Small semibold section heading with top padding that separates the dialog's groups of chips and
 * fields.
 */
@Composable
private fun Zagolovok(tekst: String) {
    Text(
        tekst,
        modifier = Modifier.padding(top = 4.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
