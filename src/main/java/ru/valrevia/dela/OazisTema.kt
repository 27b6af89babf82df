/*
 * Builds a Material 3 color scheme from OazisCveta and wraps the given content in MaterialTheme
 * with it. Tema.temnaya picks the dark or light scheme each time this composes.
 */
package ru.valrevia.dela

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Тема приложения: цвета OazisCveta, светлая или тёмная по Tema. */
@Composable
fun OazisTema(content: @Composable () -> Unit) {
    // Both branches set the same OazisCveta values except onPrimary, which is fon in the dark
    // scheme and karta in the light one. Roles not listed take the library's own dark or light
    // defaults.
    val cveta = if (Tema.temnaya) darkColorScheme(
        primary = OazisCveta.zelenyy, onPrimary = OazisCveta.fon, secondary = OazisCveta.zelenyyTemnyy,
        background = OazisCveta.fon, onBackground = OazisCveta.tekst, surface = OazisCveta.karta, onSurface = OazisCveta.tekst,
        surfaceVariant = OazisCveta.svetlyyFon, secondaryContainer = OazisCveta.myatnyy,
    ) else lightColorScheme(
        primary = OazisCveta.zelenyy, onPrimary = OazisCveta.karta, secondary = OazisCveta.zelenyyTemnyy,
        background = OazisCveta.fon, onBackground = OazisCveta.tekst, surface = OazisCveta.karta, onSurface = OazisCveta.tekst,
        surfaceVariant = OazisCveta.svetlyyFon, secondaryContainer = OazisCveta.myatnyy,
    )
    MaterialTheme(colorScheme = cveta, content = content)
}
