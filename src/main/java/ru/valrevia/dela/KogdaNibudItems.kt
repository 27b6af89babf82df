package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one Stroka per Delo. The edit and move actions are cached per item so rows get stable
 * callbacks.
 */
class KogdaNibudItems(private val items: List<Any?>, private val c: Context,
                        private val perechitat: () -> Unit,
                        private val pravkaDelegate: MutableState<Delo?>,
                        private val perenosDelegate: MutableState<Delo?>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not a Delo fails this cast with ClassCastException.
        val delo = items[index] as Delo
        // Each action is rebuilt only when delo is a different instance than last time.
        val pravka = remember(delo) { PravkaDelo(delo, pravkaDelegate) }
        val perenos = remember(delo) { PerenosDelo(delo, perenosDelegate) }
        Stroka(delo, c, pravka, perenos, perechitat)
    }
}
