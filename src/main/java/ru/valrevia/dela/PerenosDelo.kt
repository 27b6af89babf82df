/*
 * A click handler that stores its task in perenos when invoked.
 */
package ru.valrevia.dela

import androidx.compose.runtime.MutableState

class PerenosDelo(private val delo: Delo, private val perenos: MutableState<Delo?>): () -> Unit {
    override fun invoke() {
        perenos.value = delo
    }
}
