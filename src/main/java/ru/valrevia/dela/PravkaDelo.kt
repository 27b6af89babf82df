/*
 * A click handler that puts its task into pravka when invoked.
 */
package ru.valrevia.dela

import androidx.compose.runtime.MutableState

class PravkaDelo(private val delo: Delo, private val pravka: MutableState<Delo?>): () -> Unit {
    override fun invoke() {
        pravka.value = delo
    }
}
