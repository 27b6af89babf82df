/*
 * Renders one lazy-list entry as a Stroka row for the Delo at the given index. The shared pravka
 * and perenos states are wrapped together with that Delo into PravkaDelo and PerenosDelo objects.
 * The perechitat callback is passed through unchanged.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class KogdaNibudItems(private val items: List<Any?>, private val c: Context,
                        private val perechitat: () -> Unit,
                        private val pravka: MutableState<Delo?>,
                        private val perenos: MutableState<Delo?>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a Delo.
        val delo = items[index] as Delo
        // Each action is rebuilt only when delo is a different instance than last time.
        val naPravku = remember(delo) { PravkaDelo(delo, pravka) }
        val naPerenos = remember(delo) { PerenosDelo(delo, perenos) }
        Stroka(delo, c, naPravku, naPerenos, perechitat)
    }
}
