/*
 * Lists saved special days, each as a row with a colored dot, its date and name, and a delete
 * button, then offers a button that opens a date picker. Deleting goes through baza and then calls
 * perechitat, while a picked date is only stored in otmetit.
 */
package ru.valrevia.dela

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class RazdelOsobyhContent(
    private val osobye: List<Osobyy>,
    private val c: Context,
    private val baza: Baza,
    private val perechitat: () -> Unit,
    private val otmetit: MutableState<LocalDate?>
) {

    /**
     * As an operator extension on ColumnScope, it can only be invoked inside a column, where its
     * rows stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "Дни рождения, годовщины, праздники — своим цветом в календаре. " +
                    "Быстрее всего: долгое нажатие на день в «Месяце».", color = OazisCveta.seryy, fontSize = 13.sp
        )
        osobye.forEach { o ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(Color(o.cvet))
                )
                // The pattern holds only day and full month name, so the year never shows.
                Text(
                    "  ${o.den.format(DateTimeFormatter.ofPattern("d MMMM", RU))} — ${o.nazvanie}" +
                            if (o.kazhdyyGod) " · каждый год" else "",
                    fontSize = 14.sp, modifier = Modifier.weight(1f)
                )
                // Deletion runs before perechitat, so the reload already lacks this row.
                TextButton(onClick = { baza.udalitOsobyy(o.id); perechitat() }) { Text("×") }
            }
        }
        Button(onClick = {
            val seg = LocalDate.now(); DatePickerDialog(
            c, { _, g, mm, d -> otmetit.value = LocalDate.of(g, mm + 1, d) },
            seg.year, seg.monthValue - 1, seg.dayOfMonth
        ).show()
        }) { Text("＋ отметить день в календаре") }
    }
}
