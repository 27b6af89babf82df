/*
 * Shows a bold dark-green title picked from the current vkladka key; reading the state value makes
 * the title recompose whenever the key changes.
 */
package ru.valrevia.dela

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Заголовок текущей вкладки. */
@Composable
internal fun VkladkaZagolovok(vkladka: MutableState<String>) {
    // Any key other than the three listed falls through to "Настройки", and the helper title
    // embeds Pomoshchnik.imya.
    val zagolovok = when (vkladka.value) {
        "privychki" -> "Привычки"
        "pomoshchnik" -> "Помощник «${Pomoshchnik.imya}»"
        "grafik" -> "Работа и график"
        else -> "Настройки"
    }
    Text(zagolovok, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        color = OazisCveta.zelenyyTemnyy)
}
