/*
 * Binds SetkaMesyaca to shared state as a lazy list item: it draws the grid for mesyac.value and
 * marks vybran.value, and sends the grid's callbacks back into the state holders.
 */
package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

class SetkaMesyacaItem(
    private val delaMesyaca: List<Delo>,
    private val segodnya: LocalDate,
    private val okr: (LocalDate) -> OkraskaDnya,
    private val mesyac: MutableState<LocalDate>,
    private val vybran: MutableState<LocalDate>,
    private val otmetitDen: MutableState<LocalDate?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SetkaMesyaca(
            mesyac = mesyac.value,
            dela = delaMesyaca,
            vybran = vybran.value,
            segodnya = segodnya,
            okraska = okr,
            onDolgoe = { otmetitDen.value = it },
            vybrat = { vybran.value = it },
        )
    }
}
