/*
 * Forwards obnovit and the perechitat callback unchanged to RazdelSvobodnogoGrafika.
 */
package ru.valrevia.dela

import androidx.compose.runtime.Composable

/** Раздел свободного графика. */
@Composable
internal fun RazdelSvobodnogoGrafikaItem(obnovit: Int, perechitat: () -> Unit) {
    RazdelSvobodnogoGrafika(obnovit, perechitat)
}
