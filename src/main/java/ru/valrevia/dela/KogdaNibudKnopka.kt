/*
 * A text button that flips the shared kogdaVidno flag on each click; KogdaNibudTekst draws its
 * label from that same flag and list.
 */
package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class KogdaNibudKnopka(
        private val kogdaVidno: MutableState<Boolean>,
        private val kogdaNibud: List<Delo>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Remembered once, so recomposition hands TextButton the same lambda.
        val onClick = remember { { kogdaVidno.value = !kogdaVidno.value } }
        TextButton(onClick = onClick) {
            KogdaNibudTekst(kogdaNibud, kogdaVidno).invoke(this)
        }
    }
}
