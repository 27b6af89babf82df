/*
 * Holds the app's palette as getters that return a light or dark ARGB colour each time they are
 * read, chosen by Tema.temnaya. Because nothing is stored, a read after the flag changes gets the
 * other colour. KRASNYY and PriborShape below are fixed values and do not follow the theme.
 */
package ru.valrevia.dela

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Цвета Дел со светлой и тёмной парами. */
object OazisCveta {
    /**
     * Both Longs are 0xAARRGGBB values with full alpha, and the current value of Tema.temnaya
     * picks between them on every call.
     */
    private fun cveta(svet: Long, temn: Long): Color = Color(if (Tema.temnaya) temn else svet)

    val zelenyy: Color get() = cveta(0xFF2E8B6E, 0xFF4FB592)
    val zelenyyTemnyy: Color get() = cveta(0xFF1B5E4A, 0xFF8FD9C0)
    val myatnyy: Color get() = cveta(0xFFE6F4EE, 0xFF1F3A31)
    val pesok: Color get() = cveta(0xFFFFF4E0, 0xFF3A3122)
    val solnce: Color get() = cveta(0xFFFFD166, 0xFFE0B54F)
    val fon: Color get() = cveta(0xFFF7FAF8, 0xFF0F1A16)
    val tekst: Color get() = cveta(0xFF14261F, 0xFFE6EFE9)
    val seryy: Color get() = cveta(0xFF5B6B64, 0xFF9DB0A7)
    // Белый в светлой теме
    val karta: Color get() = cveta(0xFFFFFFFF, 0xFF16241F)
    val svetlyyFon: Color get() = cveta(0xFFEFF3F1, 0xFF223029)
    val rozovyy: Color get() = cveta(0xFFFFEBEE, 0xFF3B2226)
    val zelenyyFon: Color get() = cveta(0xFFEAF6EC, 0xFF1C3328)
    val vybran: Color get() = cveta(0xFFDCE5E1, 0xFF2A3A33)
    // Фон карточек-«приборов», подписи на них, плохое и хорошее состояние
    val mramornyy: Color get() = cveta(0xFFE9EEEC, 0xFF26332E)
    val kopt: Color get() = cveta(0xFF3E4A45, 0xFFC3D0CA)
    /**
     * Matches KRASNYY in the light theme but switches to a lighter red in the dark one, while
     * KRASNYY stays the same.
     */
    val oshibka: Color get() = cveta(0xFFC62828, 0xFFEF9A9A)
    val uspekh: Color get() = cveta(0xFF2E7D32, 0xFFA5D6A7)
}

/** Красный для просроченного. */
val KRASNYY = Color(0xFFC62828)

/** Скруглённая форма карточек-«приборов». */
val PriborShape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
