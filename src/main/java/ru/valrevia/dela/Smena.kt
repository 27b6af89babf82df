/*
 * Lists the shift kinds a schedule pattern can name, each with its pattern letter, label, icon,
 * display letter, ARGB colour and a flag saying whether it is a working day.
 */
package ru.valrevia.dela

/** Вид смены в узоре графика; kod — буква узора (Shablon: "R,R,V,V"). */
enum class Smena(val kod: String, val nazvanie: String, val znachok: String, val bukva: String,
                 val cvet: Long, val rabochaya: Boolean) {
    RABOTA("R", "Рабочий день", "💼", "Р", 0xFF1E88E5, true),
    DEN("D", "Дневная смена", "☀️", "Д", 0xFFFB8C00, true),
    NOCH("N", "Ночная смена", "🌙", "Н", 0xFF5E35B1, true),
    OTSYPNOY("O", "Отсыпной", "😴", "О", 0xFF00897B, false),
    VYKHODNOY("V", "Выходной", "🏖", "В", 0xFF9E9E9E, false);

    companion object {
        /**
         * The code is trimmed before comparing, so " R" gives RABOTA; an unknown or blank code
         * gives null.
         */
        fun izKoda(kod: String): Smena? = entries.firstOrNull { it.kod == kod.trim() }
    }
}
