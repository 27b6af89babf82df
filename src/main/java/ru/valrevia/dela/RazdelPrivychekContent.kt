/*
 * Renders the habits section inside a caller's Column: for each habit paired with its set of done
 * dates, it shows the name, a strength percent from SilaPrivychki, a details line, a progress bar
 * and a 14-day dot row. All interaction goes through MutableState objects owned by the caller.
 * Tapping a habit stores it in pravka, the add button raises novaya, and the switch flips podt and
 * saves the choice through Podtalkivanie.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Содержимое экрана раздела "Привычки": список привычек с прогрессом,
 * редактирование, добавление и настройка общего подталкивания.
 */
@Composable
internal fun ColumnScope.RazdelPrivychekContent(
    spisok: List<Pair<Privychka, Set<LocalDate>>>,
    pravka: MutableState<Privychka?>,
    seg: LocalDate,
    novaya: MutableState<Boolean>,
    c: Context,
    podt: MutableState<Boolean>
) {
    Text(
        "Не «серия», которая сгорает от одного пропуска, а сила привычки: растёт от каждого раза, от пропуска лишь чуть снижается.",
        fontSize = 13.sp, color = OazisCveta.seryy
    )
    // Each pair is destructured into the habit p and its set of dates. The same set feeds both the
    // percent and the dot colouring, so the two always agree.
    spisok.forEach { (p, set) ->
        val procent = SilaPrivychki.procent(p, set)
        // A tap anywhere in this block, not only on the pencil, puts the habit into the caller's
        // pravka state. Nothing is opened here directly.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { pravka.value = p }
                .padding(vertical = 4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    p.nazvanie + "  ✏️",
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "$procent % · ${SilaPrivychki.slovami(procent)}",
                    fontSize = 12.sp, color = OazisCveta.seryy
                )
            }
            // Optional parts are appended only when present: " · progress" when progress() is
            // non-null, and " · ⏰ times" joined by ", " when reminders exist. For example, with no
            // progress and no reminders the line is just the frequency text.
            Text(
                "${p.chastota()}${p.progress()?.let { " · $it" } ?: ""}" +
                    (p.vseNapominaniya().takeIf { it.isNotEmpty() }?.let { " · ⏰ ${it.joinToString(", ")}" }
                        ?: ""),
                fontSize = 12.sp, color = OazisCveta.seryy
            )
            // A blank or whitespace-only reason adds no line at all, so no empty "Зачем:" label
            // appears.
            if (p.zachem.isNotBlank()) {
                Text(
                    "Зачем: ${p.zachem}",
                    fontSize = 12.sp, color = OazisCveta.zelenyyTemnyy
                )
            }
            // The bar expects a fraction, so the percent is divided by 100; 40 becomes 0.4.
            LinearProgressIndicator(
                progress = { procent / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = Color(CVET_PRIVYCHKI),
                trackColor = OazisCveta.svetlyyFon
            )
            // последние 14 дней — точками
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                (13 downTo 0).forEach { ofs ->
                    val d = seg.minusDays(ofs.toLong())
                    // Offsets run from 13 down to 0, so the leftmost dot is seg minus 13 days and
                    // the rightmost is seg itself. A dot is filled only when that exact date is in
                    // the set.
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(
                                if (d in set) Color(CVET_PRIVYCHKI)
                                else Color(0xFFE6ECE8)
                            )
                    )
                }
            }
        }
    }
    // The button only raises the novaya flag. The add form is driven elsewhere from that state.
    Button(
        onClick = { novaya.value = true }
    ) { Text("+ Добавить привычку") }

    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each toggle updates podt first, so the switch redraws at once, and then writes the new
        // value with the given Context so the setting persists.
        Switch(
            checked = podt.value,
            onCheckedChange = {
                podt.value = it
                Podtalkivanie.zapisat(c, it)
            }
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "Подталкивать: в 13:00 — с чего начать, в 17:30 — что перенести, в воскресенье — итог недели",
            fontSize = 13.sp, modifier = Modifier.weight(1f)
        )
    }
}
