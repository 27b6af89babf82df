/*
 * Forwards obnovit and the perechitat callback unchanged to RazdelZadachPoRabote.
 */
package ru.valrevia.dela

import androidx.compose.runtime.Composable

/** Раздел задач по работе. */
@Composable
internal fun RazdelZadachPoRaboteItem(obnovit: Int, perechitat: () -> Unit) {
    RazdelZadachPoRabote(obnovit, perechitat)
}
