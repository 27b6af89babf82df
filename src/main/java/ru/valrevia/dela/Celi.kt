package ru.valrevia.dela

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Цели: вывод чисел для экрана. */
object Celi {
    /** «87,5», «7» — без хвоста у целого. */
    fun chislo(x: Double): String =
        if (abs(x - x.roundToInt()) < 0.05) "%,d".format(Locale.ROOT, x.roundToInt()).replace(',', ' ')
        else "%.1f".format(Locale.ROOT, x).replace('.', ',')
}
