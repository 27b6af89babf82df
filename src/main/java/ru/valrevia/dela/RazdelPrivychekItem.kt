/*
 * Forwards obnovit and the perechitat callback unchanged to RazdelPrivychek.
 */
package ru.valrevia.dela

import androidx.compose.runtime.Composable

/** Раздел привычек. */
@Composable
internal fun RazdelPrivychekItem(obnovit: Int, perechitat: () -> Unit) {
    RazdelPrivychek(obnovit, perechitat)
}
