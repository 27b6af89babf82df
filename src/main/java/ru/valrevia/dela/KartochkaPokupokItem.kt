/*
 * Wraps KartochkaPokupok as a lazy-list item, forwarding the stored obnovit value and perechitat
 * callback unchanged.
 */
package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class KartochkaPokupokItem(private val obnovit: Int, private val perechitat: () -> Unit) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        KartochkaPokupok(obnovit, perechitat)
    }
}
