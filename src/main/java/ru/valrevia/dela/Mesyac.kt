/*
 * Draws a calendar month in Compose: a row of weekday headers, a fixed grid of six Monday-first
 * weeks of day cells, a navigation row, and a colour legend. SetkaMesyaca works out the grid's
 * first Monday and groups tasks by their den text. It then builds each cell from three sources:
 * the tasks whose den equals the date's ISO text (yyyy-MM-dd), the okraska callback's shift and
 * personal events for that date, and the holiday data in Prazdniki. Nothing here holds state: the
 * month, the selected day and today come from the caller, and every tap is passed back through
 * callbacks.
 */
package ru.valrevia.dela

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

// ======================================================================
// Экран «Месяц» — сетка: 7 колонок (Пн–Вс) на 6 недель, дни окрашены
// цветом смены. Тап по дню — выбрать его, долгое нажатие — отдельное действие.
// ======================================================================

/** Цвет выходных в сетке месяца. */
private val VYKHODNOY = Color(0xFFC62828)

/** Понедельник той недели, на которую выпадает 1-е число — с неё начинается сетка. */
fun nachaloSetki(mesyac: LocalDate): LocalDate =
    mesyac.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/**
 * FULL_STANDALONE gives the nominative Russian month name, not the genitive form used inside
 * dates. The first letter is capitalised and the year follows after a space, so a March date gives
 * «Март» plus its year.
 */
fun nazvanieMesyaca(mesyac: LocalDate): String =
    mesyac.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru"))
        .replaceFirstChar { it.uppercase() } + " " + mesyac.year

/**
 * Only the month of mesyac matters, because nachaloSetki moves to the 1st first. With the default
 * okraska no day gets a shift tint or a personal event.
 */
@Composable
fun SetkaMesyaca(
    mesyac: LocalDate,
    dela: List<Delo>,
    vybran: LocalDate,
    segodnya: LocalDate,
    okraska: (LocalDate) -> OkraskaDnya = { OkraskaDnya(emptyList(), emptyList()) },
    onDolgoe: (LocalDate) -> Unit = {},
    vybrat: (LocalDate) -> Unit,
) {
    // The grid always holds 42 days counted from this Monday. Cells before the 1st and after the
    // month's last day show the neighbouring months' dates.
    val nachalo = nachaloSetki(mesyac)
    // Grouping once lets each of the 42 cells look up its tasks by date.toString() instead of
    // filtering the whole list. A task whose den is written in any other format never matches a
    // cell.
    val poDnyam = dela.groupBy { it.den }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(OazisCveta.karta)
            .padding(6.dp)
    ) {
        Row(Modifier.fillMaxWidth()) {
            // Indices 5 and 6 are Saturday and Sunday, which gives red headers in the same
            // Monday-first order that nachaloSetki sets.
            listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEachIndexed { i, d ->
                Text(
                    d, Modifier.weight(1f), textAlign = TextAlign.Center,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = if (i >= 5) VYKHODNOY else OazisCveta.seryy
                )
            }
        }
        // Six weeks are needed for the worst case: a 31-day month whose 1st is a Sunday starts 6
        // cells in, and 6 + 31 = 37 cells is more than five rows can hold.
        repeat(6) { nedelya ->
            Row(Modifier.fillMaxWidth()) {
                repeat(7) { den ->
                    val date = nachalo.plusDays((nedelya * 7 + den).toLong())
                    val key = date.toString()
                    // The lambdas capture this cell's date, so Kletka's callbacks need no
                    // arguments.
                    Kletka(
                        date = date,
                        dela = poDnyam[key].orEmpty(),
                        vMesyace = date.month == mesyac.month,
                        segodnya = date == segodnya,
                        vybran = date == vybran,
                        vykhodnoy = Prazdniki.vykhodnoy(date),
                        okraska = okraska(date),
                        modifier = Modifier.weight(1f),
                        onDolgoe = { onDolgoe(date) },
                        onVybrat = { vybrat(date) }
                    )
                }
            }
        }
    }
}

/**
 * Draws one day cell at a fixed 80dp height. From top to bottom it shows a shift letter or a blank
 * 11dp line, the day number in a circle, one label line, up to two tasks, and a count of the tasks
 * left out.
 */
@Composable
private fun Kletka(
    date: LocalDate,
    dela: List<Delo>,
    vMesyace: Boolean,
    segodnya: Boolean,
    vybran: Boolean,
    vykhodnoy: Boolean,
    okraska: OkraskaDnya,
    modifier: Modifier,
    onDolgoe: () -> Unit,
    onVybrat: () -> Unit,
) {
    // Splitting by sdelano lets unfinished tasks be listed first, so they take the limited slots.
    val sdelannye = dela.filter { it.sdelano }
    val nesdelannye = dela.filter { !it.sdelano }
    // Only the first personal event shows in the cell. The legend lists all of them.
    val osobyy = okraska.osobye.firstOrNull()
    val sm = okraska.glavnayaSmena
    // A VYKHODNOY shift counts as no shift here, so the day gets neither a tint nor a letter.
    val smenaCvet = sm?.takeIf { it != Smena.VYKHODNOY }
    // Сначала несделанные дела, потом сделанные.
    val krasim = nesdelannye + sdelannye
    // Подпись личного события занимает строку — тогда в клетке остаётся
    // место только для одного дела, иначе для двух.
    val vKletke = when {
        // For example, three tasks plus a personal event show one task and "+2".
        osobyy != null -> krasim.take(1)
        else -> krasim.take(2)
    }
    // Days outside the month stay transparent even when selected or on shift. A shift tint wins
    // over the plain selection colour, and selection only raises the tint's alpha from 0.5 to
    // 0.75.
    val fonKletki = when {
        !vMesyace -> Color.Transparent
        smenaCvet != null -> Color(smenaCvet.cvet).copy(alpha = if (vybran) 0.75f else 0.5f)
        vybran -> OazisCveta.vybran
        else -> Color.Transparent
    }

    Column(
        modifier
            .height(80.dp)
            .padding(1.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(fonKletki)
            .combinedClickable(onClick = onVybrat, onLongClick = onDolgoe)
            .padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Буква смены — отдельной строкой над числом.
        if (vMesyace && smenaCvet != null) {
            // The 11dp height matches the Spacer in the else branch, so both branches take up the
            // same space.
            Text(
                smenaCvet.bukva,
                Modifier.align(Alignment.End).height(11.dp),
                fontSize = 10.sp, lineHeight = 11.sp,
                fontWeight = FontWeight.Black, color = Color(0xFF263238)
            )
        } else {
            // Фиксированная резервная строка, когда буквы нет — иначе
            // строка числа прыгает вверх/вниз между днями.
            Spacer(Modifier.height(11.dp))
        }
        // A personal event's colour fills the circle only inside the month. Today's green fill
        // applies even on a day shown from a neighbouring month.
        val cvet = when {
            vMesyace && osobyy != null -> Color(osobyy.cvet)
            segodnya -> OazisCveta.zelenyy
            else -> Color.Transparent
        }
        // The 2dp green ring appears only when today also has a personal event fill, so today
        // stays marked under the event colour.
        Box(
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(cvet)
                .border(
                    width = if (segodnya && osobyy != null) 2.dp else 0.dp,
                    color = if (segodnya && osobyy != null) OazisCveta.zelenyy else Color.Transparent,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                date.dayOfMonth.toString(), fontSize = 12.sp,
                color = when {
                    // White text goes on any filled circle. Otherwise days from other months are
                    // faded grey, days off are red, and other days use the normal text colour.
                    cvet != Color.Transparent -> Color.White
                    !vMesyace -> OazisCveta.seryy.copy(alpha = 0.4f)
                    vykhodnoy -> VYKHODNOY
                    else -> OazisCveta.tekst
                },
                fontWeight = if (segodnya || osobyy != null) FontWeight.Bold else FontWeight.Normal
            )
        }
        // Только когда личное событие не забрало эту же строку своей подписью.
        Prazdniki.nazvanie(date).let { praz ->
            if (vMesyace && osobyy == null && praz != null) {
                // The holiday name is clipped to one line at 8sp and is not ellipsized.
                Text(
                    praz, fontSize = 8.sp, lineHeight = 9.sp,
                    fontWeight = FontWeight.Bold, color = VYKHODNOY,
                    maxLines = 1, overflow = TextOverflow.Clip
                )
            }
        }
        if (vMesyace && osobyy != null) {
            val fon = Color(osobyy.cvet)
            // Weighted brightness with components from 0 to 1 picks the text colour. Yellow (1, 1,
            // 0) scores 0.886, above 0.6, so it gets dark text; blue (0, 0, 1) scores 0.114, so it
            // gets white.
            val svetlyyFon = fon.red * 0.299f + fon.green * 0.587f + fon.blue * 0.114f > 0.6f
            Text(
                osobyy.nazvanie, fontSize = 8.sp, lineHeight = 9.sp,
                fontWeight = FontWeight.Bold,
                color = if (svetlyyFon) Color(0xFF263238) else Color.White,
                maxLines = 1, overflow = TextOverflow.Clip,
                modifier = Modifier.padding(top = 1.dp).clip(RoundedCornerShape(3.dp))
                    .background(fon).padding(horizontal = 2.dp)
            )
        }
        // Unfinished tasks are dark green on a mint strip, and finished ones are faded grey with
        // no fill.
        vKletke.forEach { d ->
            Text(
                d.tekst, fontSize = 9.sp, lineHeight = 10.sp, maxLines = 1, overflow = TextOverflow.Clip,
                color = if (d.sdelano) OazisCveta.seryy.copy(alpha = 0.5f) else OazisCveta.zelenyyTemnyy,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (d.sdelano) Color.Transparent else OazisCveta.myatnyy)
                    .padding(horizontal = 2.dp)
            )
        }
        // Counts the tasks that the cell does not draw.
        if (dela.size > vKletke.size) {
            // For example, five tasks with two drawn show "+3".
            Text("+${dela.size - vKletke.size}", fontSize = 9.sp, color = OazisCveta.seryy)
        }
    }
}

/**
 * A header row with back and forward arrows and the month title. The callbacks change the month,
 * and this composable keeps none of its own.
 */
@Composable
fun ListalkaMesyaca(
    mesyac: LocalDate,
    segodnya: LocalDate,
    nazad: () -> Unit,
    vpered: () -> Unit,
    kSegodnya: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        StrelkaMesyaca("‹", onClick = nazad)
        Text(
            nazvanieMesyaca(mesyac), Modifier.weight(1f), textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold, fontSize = 17.sp
        )
        // Both month and year are compared, so the same month in another year still shows the
        // «сегодня» button.
        if (mesyac.month != segodnya.month || mesyac.year != segodnya.year) {
            TextButton(onClick = kSegodnya) { Text("сегодня") }
        }
        StrelkaMesyaca("›", onClick = vpered)
    }
}

@Composable
private fun StrelkaMesyaca(znak: String, onClick: () -> Unit) {
    // A 44dp circular tap target with the arrow glyph centred.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(OazisCveta.myatnyy)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(znak, fontSize = 24.sp, color = OazisCveta.zelenyyTemnyy)
    }
}

/** Легенда: какими цветами раскрашены дни месяца. */
@Composable
fun LegendaMesyaca(mesyac: LocalDate, grafiki: List<Grafik>, osobye: List<Osobyy>) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(OazisCveta.karta)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The uzor is split on commas. Codes that Smena.izKoda rejects are dropped, as are days
        // off and repeats, so each working shift is listed once per schedule, in the order it
        // first appears.
        grafiki.forEach { g ->
            val smeny = g.uzor.split(",")
                .mapNotNull { s -> Smena.izKoda(s) }
                .filter { it != Smena.VYKHODNOY }
                .distinct()
            Text(g.nazvanie, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            smeny.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(16.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(s.cvet).copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(s.bukva, fontSize = 9.sp, fontWeight = FontWeight.Black)
                    }
                    // The hours are added after " · " only when chasy returns a value for this
                    // shift.
                    val smenaChasy = g.chasy(s)
                    Text("  ${s.nazvanie}${if (smenaChasy != null) " · $smenaChasy" else ""}", fontSize = 12.sp)
                }
            }
        }
        // Личные события месяца — по дням, с числом в цветном кружке.
        val dniMesyaca = (1..mesyac.lengthOfMonth()).map { mesyac.withDayOfMonth(it) }
        // Pairs are built day by day, so entries are sorted by date. An event whose naDen matches
        // several days is listed once for each day, and events on the same day keep their list
        // order.
        dniMesyaca.flatMap { d -> osobye.filter { it.naDen(d) }.map { d to it } }
            .forEach { (d, o) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(16.dp).clip(CircleShape).background(Color(o.cvet)),
                        contentAlignment = Alignment.Center
                    ) { Text("${d.dayOfMonth}", fontSize = 8.sp, fontWeight = FontWeight.Bold, color = Color.White) }
                    Text("  ${d.dayOfMonth} — ${o.nazvanie}", fontSize = 12.sp)
                }
            }
        // Праздники и перенесённые выходные месяца.
        dniMesyaca.forEach { d ->
            Prazdniki.podpis(d)?.let { praz ->
                Text(
                    "${d.dayOfMonth} — $praz",
                    fontSize = 12.sp,
                    color = if (Prazdniki.vykhodnoy(d)) VYKHODNOY else OazisCveta.seryy
                )
            }
        }
        // This note appears only for years not in IZVESTNYE_GODY.
        if (!Prazdniki.IZVESTNYE_GODY.contains(mesyac.year)) {
            Text(
                "Переносы выходных на ${mesyac.year} год ещё не утверждены — показаны только праздники.",
                fontSize = 11.sp,
                color = OazisCveta.seryy
            )
        }
        // The hint describes the long-press that SetkaMesyaca sends to onDolgoe.
        Text(
            "Долгое нажатие на день — отметить его цветом (день рождения, врач, поездка…)",
            fontSize = 11.sp,
            color = OazisCveta.seryy
        )
    }
}
