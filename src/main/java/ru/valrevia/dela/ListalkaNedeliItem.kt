/*
 * Draws a week navigation row as a lazy-list item, driven by a shared week offset where 0 is the
 * current week. The arrows move the offset down or up by one, and a reset button appears only
 * while the offset is non-zero. The title follows the offset. The range line prints the nachalo
 * and konec dates it was given without recomputing them, so the caller must derive them from the
 * same offset.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Week navigation header: previous/next arrows, week title and date range.
internal class ListalkaNedeliItem(
    private val sdvig: MutableIntState,
    private val nachalo: LocalDate,
    private val konec: LocalDate,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(
                start = 0.dp,
                top = 8.dp,
                end = 0.dp,
                bottom = 0.dp,
            ),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // The offset has no lower or upper bound here, so repeated taps keep moving further
            // from the current week.
            IconButtonText("‹") { sdvig.intValue = sdvig.intValue - 1 }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only offsets -1, 0 and 1 get relative titles. Any other offset, such as 2 or -3,
                // falls back to the plain word for week.
                val zag = when (sdvig.intValue) {
                    -1 -> "Прошлая неделя"
                    0 -> "Эта неделя"
                    1 -> "Следующая неделя"
                    else -> "Неделя"
                }
                Text(
                    zag,
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp,
                )
                // Each end is printed as its day number followed by the abbreviated month name
                // under the RU locale ("MMM"), and the two ends are joined by an en dash.
                Text(
                    "${nachalo.dayOfMonth} ${nachalo.format(DateTimeFormatter.ofPattern("MMM",RU))} – ${konec.dayOfMonth} ${konec.format(DateTimeFormatter.ofPattern("MMM",RU))}",
                    color = OazisCveta.seryy,
                    fontSize = 13.sp,
                )
            }
            if (sdvig.intValue != 0) {
                TextButton({ sdvig.intValue = 0 }) { Text("Эта неделя") }
            }
            IconButtonText("›") { sdvig.intValue = sdvig.intValue + 1 }
        }
    }
}
