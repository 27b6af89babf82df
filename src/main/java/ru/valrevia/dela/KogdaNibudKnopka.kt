package ru.valrevia.dela

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class KogdaNibudKnopka(
        private val kogdaVidno: MutableState<Boolean>,
        private val kogdaNibud: List<Delo>
):
        @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Remembered without keys, so the lambda keeps the kogdaVidno from first composition. Each
        // click flips it.
        val onClick = remember { { setEkranKogdaVidno(kogdaVidno, !ekranKogdaVidno(kogdaVidno)) } }
        TextButton(onClick = onClick) {
            KogdaNibudTekst(kogdaNibud, kogdaVidno).invoke(this)
        }
    }
}
