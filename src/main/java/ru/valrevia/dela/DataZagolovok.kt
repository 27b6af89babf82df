/*
 * Draws the bold dark-green heading "Дела" and, below it, today's date in grey.
 */
package ru.valrevia.dela

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun DataZagolovok(segodnya: LocalDate) {
    Text("Дела", fontSize = 30.sp, fontWeight = FontWeight.Bold, color = OazisCveta.zelenyyTemnyy)
    // Russian weekday names are lowercase, so the first letter is raised, e.g. "понедельник, 3
    // марта" becomes "Понедельник, 3 марта".
    val data = segodnya.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", RU))
        .replaceFirstChar { it.uppercase() }
    Text(data, color = OazisCveta.seryy)
}
