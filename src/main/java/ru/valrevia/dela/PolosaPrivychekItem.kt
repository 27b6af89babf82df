/*
 * Composable that passes obnovit and the perechitat callback unchanged to PolosaPrivychek.
 */
package ru.valrevia.dela

import androidx.compose.runtime.Composable

@Composable
internal fun PolosaPrivychekItem(obnovit: Int, perechitat: () -> Unit) {
    PolosaPrivychek(obnovit, perechitat)
}
