/*
 * Wraps LegendaMesyaca as a lazy list item and reads mesyac.value during composition, so the
 * legend recomposes when the shared month changes.
 */
package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

class LegendaMesyacaItem(
    private val grafiki: List<Grafik>,
    private val osobye: List<Osobyy>,
    private val mesyac: MutableState<LocalDate>,
) {
    @Composable
    fun LazyItemScope.Content() {
        LegendaMesyaca(mesyac.value, grafiki, osobye)
    }
}
