/*
 * Composable that passes its obnovit value unchanged to BlokMastera.
 */
package ru.valrevia.dela

import androidx.compose.runtime.Composable

@Composable
internal fun BlokMasteraItem(obnovit: Int) {
    BlokMastera(obnovit)
}
