/*
 * Lazy-list item that draws PolosaPrivychek with the stored obnovit value and perechitat callback,
 * ignoring the item scope.
 */
package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PolosaPrivychekPunkt(private val obnovit: Int, private val perechitat: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PolosaPrivychek(obnovit, perechitat)
    }
}
