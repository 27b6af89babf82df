/*
 * Adapts ListalkaMesyaca into a lazy list item by turning its back, forward and to-today callbacks
 * into writes on the shared month and selected-day states.
 */
package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

class ListalkaMesyacaItem(
    private val segodnya: LocalDate,
    private val mesyac: MutableState<LocalDate>,
    private val vybran: MutableState<LocalDate>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ListalkaMesyaca(
            mesyac = mesyac.value,
            segodnya = segodnya,
            nazad = { mesyac.value = mesyac.value.minusMonths(1) },
            vpered = { mesyac.value = mesyac.value.plusMonths(1) },
            kSegodnya = {
                mesyac.value = segodnya.withDayOfMonth(1)
                vybran.value = segodnya
            },
        )
    }
}
