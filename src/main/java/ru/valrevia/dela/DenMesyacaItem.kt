/*
 * Renders the selected day's block as a lazy-list item. It passes in only the month's tasks whose
 * den string matches the selected date. The block's actions are written into shared mutable states
 * that the caller observes. Both add actions set the target date, and a flag separates a plain
 * addition from a work one. Edit, move and mark-day each store their target in their own state.
 */
package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// List item showing the selected day's tasks.
internal class DenMesyacaItem(
    private val delaMesyaca: List<Delo>,
    private val segodnya: LocalDate?,
    private val perechitat: () -> Unit,
    private val okr: (LocalDate) -> OkraskaDnya,
    private val vybran: MutableState<LocalDate>,
    private val dobavitNa: MutableState<LocalDate?>,
    private val dobavitRabota: MutableState<Boolean>,
    private val pravka: MutableState<Delo?>,
    private val perenos: MutableState<Delo?>,
    private val otmetitDen: MutableState<LocalDate?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Tasks match when den equals LocalDate.toString(), which is the ISO yyyy-MM-dd form.
        // segodnya!! throws if today's date is still null, so it must be set before this item
        // composes.
        DenBlok(
            data = vybran.value,
            dela = delaMesyaca.filter { it.den == vybran.value.toString() },
            segodnya = segodnya!!,
            kompakt = false,
            onRaskryt = { },
            onDobavit = {
                dobavitNa.value = vybran.value
                dobavitRabota.value = false
            },
            onRedaktirovat = { pravka.value = it },
            onPerenesti = { perenos.value = it },
            onPerechitat = perechitat,
            okraska = okr(vybran.value),
            onDobavitRabota = {
                dobavitNa.value = vybran.value
                dobavitRabota.value = true
            },
            onOtmetitDen = {
                otmetitDen.value = vybran.value
            },
        )
    }
}
