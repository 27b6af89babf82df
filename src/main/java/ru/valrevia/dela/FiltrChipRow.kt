/*
 * Shows two filter chips in a lazy list item that switch a shared view-mode string between
 * "nedelya" and "mesyac". The caller passes in the state holders and shares them with other items,
 * so a click here recomposes every reader of vid, mesyac or vybran.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * segodnya is fixed when the object is built, so the month reset uses that date and not the clock
 * at click time.
 */
class FiltrChipRow(
    private val segodnya: LocalDate,
    private val vid: MutableState<String>,
    private val mesyac: MutableState<LocalDate>,
    private val vybran: MutableState<LocalDate>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The week chip changes only the mode and leaves the month and the selected day as
            // they were.
            FilterChip(
                selected = vid.value == "nedelya",
                onClick = { vid.value = "nedelya" },
                label = { Text("Неделя") },
            )
            FilterChip(
                selected = vid.value == "mesyac",
                // Switching to the month view jumps back to the current month and selects today
                onClick = {
                    vid.value = "mesyac"
                    mesyac.value = segodnya.withDayOfMonth(1)
                    vybran.value = segodnya
                },
                label = { Text("Месяц") },
            )
        }
    }
}
