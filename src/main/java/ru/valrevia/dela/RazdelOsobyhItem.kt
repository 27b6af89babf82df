/*
 * Composable that passes obnovit and the perechitat callback unchanged to RazdelOsobyh.
 */
package ru.valrevia.dela

import androidx.compose.runtime.Composable

@Composable
internal fun RazdelOsobyhItem(obnovit: Int, perechitat: () -> Unit) {
    RazdelOsobyh(obnovit, perechitat)
}
