package ru.valrevia.dela

/**
 * Что Дикси поняла во фразе: описание, и либо черновик записи,
 * либо действие.
 */
class Plan(
    val opisanie: String,
    val vopros: Boolean = false,
    /** Само действие, уже собранное понимателем. */
    val deystvie: (() -> Otvet)? = null,
    val chernovik: Zapis.D? = null,
    /** Делать тут же, без «правильно?». */
    val srazu: Boolean = false,
)
