/*
 * Builds the Compose body of one day's card from values and callbacks passed in at construction.
 * Collapsed and expanded states are both driven by svernut. When collapsed, only the header shows,
 * and tapping it calls raskryt. When expanded, the header is followed by the task rows, a work
 * button and an empty-day note. Comparing den with segodnya splits past days, which are greyed out
 * and read-only, from today and future days, which can gain tasks.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Card content of a day block: header with date, holidays and shifts, progress and the day's tasks.
internal class DenBlokColumnContent(
    private val svernut: Boolean,
    private val den: LocalDate,
    private val segodnya: LocalDate,
    private val okr: OkraskaDnya,
    private val naRabotu: () -> Unit,
    private val etoSegodnya: Boolean,
    private val dela: List<Delo>,
    private val sdelano: Int,
    private val raskryt: () -> Unit,
    private val otmetit: () -> Unit,
    private val dobavit: () -> Unit,
    private val c: Context,
    private val otkryt: (Delo) -> Unit,
    private val dolgo: (Delo) -> Unit,
    private val perechitat: () -> Unit,
) {

    /**
     * Declared as an operator so an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight makes this column take the width the buttons leave. Its tap is
                // enabled only while collapsed, so it can expand the card but not collapse it.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = svernut) { raskryt() },
                ) {
                    // The date is grey for past days and dark green for today and later.
                    Text(
                        text = (if (etoSegodnya) "Сегодня · " else "") +
                            den.korotko(),
                        color = if (den.isBefore(segodnya))
                            OazisCveta.seryy
                        else OazisCveta.zelenyyTemnyy,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The done/total counter is hidden when the day has no tasks. The collapsed
                    // form adds a hint that tapping shows them, for example "сделано 2 из 5 ·
                    // показать".
                    if (dela.isNotEmpty()) {
                        val vsego = dela.size
                        Text(
                            if (svernut) "сделано $sdelano из $vsego" +
                                " · показать"
                            else "$sdelano из $vsego",
                            color = OazisCveta.seryy,
                            fontSize = 12.sp,
                        )
                    }
                    // When podpis returns null, no holiday line is drawn. Days off get a red line
                    // with a party mark, and other dates get a grey line with a timer mark.
                    Prazdniki.podpis(den)?.let { prazdnik ->
                        Text(
                            (if (Prazdniki.vykhodnoy(den)) "🎉 " else "⏱ ") + prazdnik,
                            color = if (Prazdniki.vykhodnoy(den))
                                KRASNYY
                            else OazisCveta.seryy,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Each special mark gets its own line, with a dot in that mark's colour.
                    okr.osobye
                        .forEach { o ->
                            Text(
                                "● ${o.nazvanie}", color = Color(o.cvet),
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    // Each entry is a pair of group and shift. Hours are appended only when chasy
                    // is not null. The group name is added when there are several shifts or the
                    // group is not "Работа". A single "Работа" shift therefore shows no suffix,
                    // while two shifts both show their group names. Shift colours are forced
                    // opaque, and the day-off shift is drawn grey.
                    okr.smeny.forEach { (g, s) ->
                        Text(
                            "${s.znachok} ${s.nazvanie}" +
                                (g.chasy(s)
                                    ?.let { " $it" } ?: "") +
                                (if (okr.smeny.size > 1 ||
                                    g.nazvanie != "Работа"
                                ) " · ${g.nazvanie}" else ""),
                            color = if (s == Smena.VYKHODNOY)
                                OazisCveta.seryy
                            else Color(s.cvet).copy(alpha = 1f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                TextButton(onClick = otmetit, contentPadding = PaddingValues(4.dp)) {
                    Text("☺", fontSize = 20.sp,)
                }
                // Adding a task is offered only for today and future days.
                if (!den.isBefore(segodnya)) {
                    TextButton(onClick = dobavit) {
                        Text("+ новое дело")
                    }
                }
            }
            // The button needs an expanded card, a day that is not past, and a main shift marked
            // as working. The comparison with true treats a missing main shift as not working.
            if (!svernut && !den.isBefore(segodnya) &&
                okr.glavnayaSmena?.rabochaya == true
            ) {
                TextButton(
                    onClick = naRabotu,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { Text("→ на работу") }
            }
            if (etoSegodnya && dela.isNotEmpty()) {
                // The guard above ensures dela is non-empty, so the division cannot be by zero.
                // With 3 of 4 done, the bar shows 0.75.
                val stavka = remember(sdelano, dela) {
                    { sdelano.toFloat() / dela.size }
                }
                LinearProgressIndicator(
                    progress = stavka,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, end = 8.dp, top = 4.dp, bottom = 4.dp)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = OazisCveta.zelenyy,
                    trackColor = OazisCveta.karta,
                )
            }

            if (!svernut)
                for (delo in dela) {
                    // Remembering each callback per task keeps the same lambda instance across
                    // recompositions, as long as the callback and the task are unchanged.
                    Stroka(
                        delo, c,
                        remember(otkryt, delo) { { otkryt(delo) } },
                        remember(dolgo, delo) { { dolgo(delo) } },
                        perechitat,
                    )
                }
            // The "free" note appears only on an expanded, empty day that is not past.
            if (!svernut && dela.isEmpty() && !den.isBefore(segodnya)) {
                Text(
                    "свободно",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = OazisCveta.seryy.copy(alpha = 0.7f), fontSize = 13.sp,
                )
            }
        }
    }
}
