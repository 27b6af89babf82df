/*
 * Compose screens for two sections, work schedules and memorable dates, each with its own editing
 * dialog. RazdelGrafikov reads schedules from Baza and opens NovyyGrafikDialog to create or edit
 * one. The dialog keeps the form in local state, rebuilds a preview Grafik on each recomposition
 * and, on save, writes through Baza before calling gotovo. RazdelOsobyh lists special days, picks
 * up to five upcoming ones and opens OtmetitDenDialog for a chosen date. Every composable
 * remembers its own Baza from the current context. Lists are remembered against an integer from
 * the caller, so they are re-read only after that value changes, which is why every change ends in
 * perechitat.
 */
package ru.valrevia.dela

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Shared Russian locale, so month names come out in Russian in every formatter here.
 */
internal val RU = Locale("ru")

/**
 * Formats a date as day, full Russian month name and four-digit year.
 */
internal fun dataSlovami(d: LocalDate): String =
    d.format(DateTimeFormatter.ofPattern("d MMMM yyyy", RU))

/**
 * Dialog for one calendar day: it lists the special days already on it, each with a delete button,
 * and offers a form to add a new one.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OtmetitDenDialog(den: LocalDate, zakryt: () -> Unit, gotovo: () -> Unit) {
    val c = LocalContext.current
    val baza = remember { Baza(c) }
    // Keyed only on den, so the list is read once per day shown. A delete calls gotovo, and the
    // host closes the dialog instead of refreshing this list.
    val uzhe = remember(den) { baza.osobye().filter { it.naDen(den) } }
    var nazvanie by remember { mutableStateOf("") }
    // PALITRA holds pairs whose second element is the ARGB colour stored with the event; the first
    // colour is the default.
    var cvet by remember { mutableLongStateOf(PALITRA.first().second) }
    var kazhdyyGod by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = {
            TextButton(onClick = {
                if (nazvanie.isNotBlank()) baza.dobavitOsobyy(den, nazvanie, cvet, kazhdyyGod)
                nazvanie = ""
                gotovo()
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = zakryt) { Text("Готово") } },
        title = { Text("Отметить ${den.format(DateTimeFormatter.ofPattern("d MMMM", RU))}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                uzhe.forEach {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(Color(it.cvet)))
                        // Yearly events get a suffix so they can be told apart from one-off ones
                        // on the same day.
                        Text("  ${it.nazvanie}${if (it.kazhdyyGod) " · каждый год" else ""}",
                            modifier = Modifier.weight(1f), fontSize = 14.sp)
                        TextButton(onClick = { baza.udalitOsobyy(it.id); gotovo() }) { Text("✕") }
                    }
                }
                OutlinedTextField(
                    value = nazvanie, onValueChange = { nazvanie = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Например: День рождения Мамы") },
                    label = { Text("Название события") }
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("🎂 День рождения", "💃 Отпуск", "🏖️ Путешествие", "🎄 Праздник").forEach {
                        // A chip replaces the whole name with its text, emoji included; it does
                        // not append.
                        AssistChip(onClick = { nazvanie = it }, label = { Text(it) })
                    }
                }
                Text("Цвет:", color = OazisCveta.seryy, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PALITRA.forEach { (_, c) ->
                        Box(
                            modifier = Modifier.size(if (c == cvet) 36.dp else 30.dp)
                                .clip(CircleShape).background(Color(c))
                                .clickable { cvet = c }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = kazhdyyGod, onCheckedChange = { kazhdyyGod = it })
                    Text("  каждый год", fontSize = 14.sp)
                }
            }
        }
    )
}

/**
 * Form for creating a schedule (grafik null) or editing one. All state is seeded from grafik in
 * remember blocks without keys, so it is read only on first composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NovyyGrafikDialog(zakryt: () -> Unit, grafik: Grafik? = null, gotovo: () -> Unit) {
    val c = LocalContext.current
    val baza = remember { Baza(c) }
    // An existing pattern maps back to the first named template with the same uzor. Only when none
    // matches is it treated as SVOY, a custom pattern.
    val shablonIzGrafika = grafik?.let { g ->
        Shablon.entries.firstOrNull { it.uzor == g.uzor && it != Shablon.SVOY } ?: Shablon.SVOY
    }
    var nazvanie by remember { mutableStateOf(grafik?.nazvanie ?: "Работа") }
    var shablon by remember { mutableStateOf(shablonIzGrafika ?: Shablon.DVA_DVA) }
    var svoy by remember {
        mutableStateOf<List<Smena>>(
            if (shablonIzGrafika == Shablon.SVOY) grafik!!.uzor.split(",").mapNotNull { Smena.izKoda(it) }
            else emptyList()
        )
    }
    var nachalo by remember { mutableStateOf(grafik?.nachalo ?: LocalDate.now()) }
    var mesyacev by remember {
        mutableIntStateOf(
            grafik?.konec
                ?.let { java.time.temporal.ChronoUnit.MONTHS.between(java.time.YearMonth.from(grafik.nachalo), java.time.YearMonth.from(it.plusDays(1))).toInt() }
                ?: if (grafik == null) 12 else 0
        )
    }
    var vremya by remember {
        mutableStateOf(
            if (grafik?.vremya != null)
                vremyaPoUmolchaniyu(shablon) + grafik.vremya!!.split(";").mapNotNull {
                    it.split("=").takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] }
                }.toMap()
            else vremyaPoUmolchaniyu(Shablon.DVA_DVA)
        )
    }
    // текущий предпросмотр по выбору формы
    val uzor = if (shablon == Shablon.SVOY) svoy.joinToString(",") { it.kod } else shablon.uzor
    // The start date goes through Grafik.nachaloDlya before it is previewed, shown and saved, so
    // the stored start can differ from the picked date.
    val nachaloR = Grafik.nachaloDlya(shablon, nachalo)
    // A throwaway Grafik with id 0, no end and no times, used only to colour the two-week preview.
    val predprosmotr = Grafik(0, nazvanie, uzor, nachaloR, null, "")
    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = {
            TextButton(onClick = {
                if (nazvanie.isNotBlank()) {
                    // N months cover start up to the day before the same date N months later; 0
                    // stores no end (null).
                    val konec = if (mesyacev > 0) nachaloR.plusMonths(mesyacev.toLong()).minusDays(1) else null
                    // Serialises the map back into the same "code=from-to;…" form that the parser
                    // above reads.
                    val vremyaStr = vremya.entries.joinToString(";") { "${it.key}=${it.value}" }
                    if (grafik == null) baza.dobavitGrafik(nazvanie, uzor, nachaloR, konec, vremyaStr)
                    else baza.izmenitGrafik(grafik.id, nazvanie, uzor, nachaloR, konec, vremyaStr)
                    gotovo()
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = zakryt) { Text("Отмена") } },
        title = { Text(if (grafik == null) "Новый график" else "Изменить график") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedTextField(
                    value = nazvanie, onValueChange = { nazvanie = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Название") }
                )
                // Both the row and its radio button switch the template and reset all times to
                // that template's defaults, discarding any edited times.
                Shablon.entries.forEach { sh ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { shablon = sh; vremya = vremyaPoUmolchaniyu(sh) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = shablon == sh,
                            onClick = { shablon = sh; vremya = vremyaPoUmolchaniyu(sh) }
                        )
                        Text(sh.nazvanie, fontSize = 14.sp)
                    }
                }
                // The custom list survives switching to another template and back. Buttons only
                // append, and nothing here removes a step.
                if (shablon == Shablon.SVOY) {
                    Text("Нажимайте смены по порядку — получится круг:",
                        color = OazisCveta.seryy, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Smena.entries.forEach { s ->
                            OutlinedButton(onClick = { svoy = svoy + s }) { Text(s.znachok + " " + s.bukva) }
                        }
                    }
                    Text(if (svoy.isEmpty()) "узор пуст" else svoy.joinToString(" → ") { it.bukva },
                        fontWeight = FontWeight.SemiBold)
                }
                TextButton(onClick = {
                    DatePickerDialog(c, { _, yy, mm, dd ->
                        nachalo = LocalDate.of(yy, mm + 1, dd)
                    }, nachalo.year, nachalo.monthValue - 1, nachalo.dayOfMonth).show()
                }) {
                    // Shows the adjusted start, so the label may differ from the date picked.
                    Text("Начало: ${dataSlovami(Grafik.nachaloDlya(shablon, nachalo))}")
                }
                Text("Окрасить календарь:", color = OazisCveta.seryy, fontSize = 13.sp)
                // Only the counts 0, 1, 3, 6, 12 and 24 survive the filter; 0 is shown as "no
                // end".
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (0..24).filter { it == 0 || it == 1 || it == 3 || it == 6 || it == 12 || it == 24 }.forEach { m ->
                        FilterChip(
                            selected = mesyacev == m,
                            onClick = { mesyacev = m },
                            label = {
                                Text(if (m == 0) "бессрочно" else "$m мес.")
                            }
                        )
                    }
                }
                // === время для каждой выбранной смены ===
                val vybrannye = uzor.split(",").filter { it in vremya.keys }.distinct()
                if (vybrannye.isNotEmpty())
                    Text("Время работы:", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                vybrannye.forEach { kod ->
                    val s = Smena.izKoda(kod)!!
                    // Splitting on "-" yields the start and end; for "20:00-08:00" that is "20:00"
                    // and "08:00".
                    val (nacha, kon) = vremya[kod]!!.split("-")
                    Text(s.znachok + " " + s.nazvanie, fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("с", fontSize = 14.sp)
                        OutlinedButton(onClick = {
                            vybratVremya(c, nacha) {
                                vremya = vremya + (kod to "$it-$kon")
                            }
                        }) { Text(nacha) }
                        Text("до", fontSize = 14.sp)
                        OutlinedButton(onClick = {
                            vybratVremya(c, kon) { vremya = vremya + (kod to "$nacha-$it") }
                        }) { Text(kon) }
                    }
                    // готовые варианты времени для смены
                    val gotovye = when (kod) {
                        "N" -> listOf(
                            "20:00-08:00" to "20–8", "19:00-07:00" to "19–7",
                            "21:00-09:00" to "21–9", "22:00-06:00" to "22–6"
                        )
                        "D" -> listOf(
                            "08:00-20:00" to "8–20", "07:00-19:00" to "7–19",
                            "09:00-21:00" to "9–21", "08:00-17:00" to "8–17"
                        )
                        else -> listOf(
                            "09:00-18:00" to "8 ч · 9–18", "08:00-17:00" to "8 ч · 8–17",
                            "08:00-20:00" to "12 ч · 8–20", "07:00-19:00" to "12 ч · 7–19",
                            "08:00-08:00" to "сутки · 8–8"
                        )
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        gotovye.forEach { (znachenie, podpis) ->
                            AssistChip(
                                onClick = { vremya = vremya + (kod to znachenie) },
                                label = { Text(podpis, fontSize = 12.sp) }
                            )
                        }
                    }
                }
                Text("Ближайшие 2 недели:", color = OazisCveta.seryy, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top) {
                    // Fourteen cells starting today, computed from the unsaved preview, so they
                    // follow every change in the form.
                    for (i in 0..13) {
                        val d = LocalDate.now().plusDays(i.toLong())
                        val s = predprosmotr.smena(d)
                        Column(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(4.dp))
                                .background(
                                    when {
                                        // Days with no shift or a day off use the plain
                                        // background; any other shift uses its colour at 40%
                                        // opacity.
                                        s == null || s == Smena.VYKHODNOY -> OazisCveta.svetlyyFon
                                        else -> Color(s.cvet).copy(alpha = 0.4f)
                                    }
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(d.dayOfMonth.toString(), fontSize = 9.sp)
                            Text(s?.bukva ?: "", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    )
}

/**
 * Opens a 24-hour time picker preset from an "HH:MM" string and returns the choice zero-padded,
 * e.g. hour 8 and minute 5 become "08:05".
 */
private fun vybratVremya(c: Context, bylo: String, vybrano: (String) -> Unit) {
    // Expects exactly two numeric parts; any other form of bylo makes the destructuring or toInt
    // throw.
    val (h, m) = bylo.split(":").map { it.toInt() }
    TimePickerDialog(c, { _, hh, mm -> vybrano("%02d:%02d".format(hh, mm)) }, h, m, true).show()
}

/**
 * Section listing saved schedules, with delete and edit buttons and a button that opens the
 * creation dialog.
 */
@Composable
fun RazdelGrafikov(versiya: Int, perechitat: () -> Unit) {
    val c = LocalContext.current
    val baza = remember { Baza(c) }
    // Re-read from Baza only when versiya changes, so a save or delete shows up only after
    // perechitat leads the caller to pass a new value.
    val grafiki = remember(versiya) { baza.grafiki() }
    var novyy by remember { mutableStateOf(false) }
    var pravka by remember { mutableStateOf<Grafik?>(null) }

    Razdel("🗓", "Графики работы") {
        Text("2 через 2, день-ночь-отсыпной-выходной, пятидневка, " +
            "3 через 3, сутки через трое или свой. Календарь окрасится сам на " +
            "выбранный срок; в рабочие дни — кнопка «＋ на работе» для заметок.",
            color = OazisCveta.seryy, fontSize = 13.sp)

        grafiki.forEach { g ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the text, not the delete button, opens the edit dialog for this
                // schedule.
                Column(modifier = Modifier.weight(1f).clickable { pravka = g }) {
                    Text("${g.nazvanie}  ✏️", fontWeight = FontWeight.SemiBold)
                    // Turns the stored pattern into shift letters joined by arrows, skipping
                    // unknown codes.
                    val smen = g.uzor.split(",").mapNotNull { korotko -> Smena.izKoda(korotko)?.bukva }
                        .joinToString("→")
                    val srok = "с ${dataSlovami(g.nachalo)}" +
                        (g.konec?.let { " до ${dataSlovami(it)}" } ?: " · бессрочно")
                    // Each distinct shift in the pattern adds " · letter hours" when g.chasy
                    // returns a value for it; shifts where it returns null add nothing.
                    val chasy = g.uzor.split(",").distinct().mapNotNull { korotko ->
                        val s = Smena.izKoda(korotko) ?: return@mapNotNull null
                        g.chasy(s)?.let { " · ${s.bukva} $it" }
                    }.joinToString("")
                    Text("$smen · $srok$chasy", color = OazisCveta.seryy, fontSize = 12.sp)
                }
                TextButton(onClick = { baza.udalitGrafik(g.id); perechitat() }) { Text("✕") }
            }
        }
        Button(onClick = { novyy = true }) { Text("＋ Новый график") }
    }
    if (novyy) {
        // Without grafik the dialog starts blank for a new schedule; both callbacks close it, and
        // only gotovo also triggers a reload.
        NovyyGrafikDialog(zakryt = { novyy = false },
            gotovo = { novyy = false; perechitat() })
    }
    // A non-null pravka opens the same dialog in edit mode, seeded from that schedule.
    pravka?.let { g ->
        NovyyGrafikDialog(grafik = g, zakryt = { pravka = null },
            gotovo = { pravka = null; perechitat() })
    }
}

/**
 * Section for memorable dates: it shows up to five upcoming ones, a full list with delete buttons,
 * and a date picker that opens OtmetitDenDialog.
 */
@Composable
fun RazdelOsobyh(novyy: Int, perechitat: () -> Unit) {
    val c = LocalContext.current
    val baza = remember { Baza(c) }
    // Keyed on novyy, so the list reloads only when the caller changes that value.
    val osobye = remember(novyy) { baza.osobye() }
    var date by remember { mutableStateOf<LocalDate?>(null) }

    Razdel("🎂", "Памятные даты") {
        val z = LocalDate.now()
        Text("Нажмите на день в календаре — можно отметить день рождения, " +
            "праздник или особый день (отпуск, путешествие).",
            color = OazisCveta.seryy, fontSize = 13.sp)
        // Recomputed when the list or today's date changes.
        val predstoyashchie = remember(osobye, z) {
            osobye.mapNotNull {
                // blizhayshayaData gives the occurrence measured from today. The check keeps dates
                // from today up to 365 days ahead; earlier ones are dropped.
                val d = it.blizhayshayaData(z)
                if (d.isAfter(z.minusDays(1)) && !ChronoUnit.DAYS.between(z, d).let { g -> g > 365 })
                    it to d else null
            }.sortedBy { (_, d) -> d }.take(5)
        }
        if (predstoyashchie.isNotEmpty()) {
            Text("Ждут в ближайшие недели:", fontWeight = FontWeight.SemiBold)
            predstoyashchie.forEach { (o, d) ->
                val dn = ChronoUnit.DAYS.between(z, d)
                // Day counts read as "today", "tomorrow" or "in N days", e.g. 3 days ahead gives
                // "через 3 дн.".
                val metka = when {
                    dn == 0L -> "сегодня"
                    dn == 1L -> "завтра"
                    else -> "через $dn дн."
                }
                // Yearly events show the year of the upcoming occurrence so the repeat is visible.
                val god = if (o.kazhdyyGod) " · ${d.year} г." else ""
                Text("• $metka — ${o.nazvanie}$god")
            }
        } else {
            Text("Отметьте первое событие — увидите ближайшие памятные даты здесь.",
                color = OazisCveta.seryy, fontSize = 13.sp)
        }
        Button(onClick = {
            DatePickerDialog(c, { _, yy, mm, dd ->
                date = LocalDate.of(yy, mm + 1, dd)
            }, z.year, z.monthValue - 1, z.dayOfMonth).show()
        }) { Text("＋ Отметить новый день") }
        osobye.forEach { o ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(12.dp).clip(CircleShape).background(Color(o.cvet)))
                // Reading den is wrapped in runCatching because it can throw; such an entry shows
                // "?" instead of a date.
                val d = runCatching { o.den }.getOrNull()
                val datastr = d?.format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))) ?: "?"
                Text("  $datastr · ${o.nazvanie}${if (o.kazhdyyGod) " · каждый год" else ""}",
                    modifier = Modifier.weight(1f), fontSize = 14.sp)
                TextButton(onClick = { baza.udalitOsobyy(o.id); perechitat() }) { Text("✕") }
            }
        }
    }
    date?.let {
        // Closing without saving only clears date. gotovo also calls perechitat so the caller can
        // reload the list.
        OtmetitDenDialog(den = it, zakryt = { date = null }, gotovo = { date = null; perechitat() })
    }
}
