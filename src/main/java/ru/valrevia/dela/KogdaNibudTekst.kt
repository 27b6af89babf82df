/*
 * Builds the someday-section label: ▾ when kogdaVidno is true and ▸ when it is false, then the
 * task count worded by Slova.del.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

class KogdaNibudTekst(
        private val kogdaNibud: List<Delo>,
        private val kogdaVidno: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        // Reading kogdaVidno.value here recomposes the label whenever the flag flips.
        Text(
        text = (if (kogdaVidno.value) "▾ " else "▸ ") + "💤 Когда-нибудь: ${Slova.del(kogdaNibud.size)}",
        fontWeight = FontWeight.SemiBold)
    }
}
