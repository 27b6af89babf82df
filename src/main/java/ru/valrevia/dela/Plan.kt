package ru.valrevia.dela

/**
 * Что Дикси поняла во фразе: описание, и либо черновик записи,
 * либо действие.
 *
 * Пониматели называют действие по-своему (komanda, vybrana, skBuilder, vypolnit, zapis), а «делать
 * сразу» — chitatVsluhSrazu или srochno; всё это сводится к [deystvie] и [srazu].
 */
class Plan(
    val opisanie: String,
    val vopros: Boolean = false,
    deystvie: (() -> Otvet)? = null,
    val chernovik: Zapis.D? = null,
    srazu: Boolean = false,
    komanda: (() -> Otvet)? = null,
    vybrana: (() -> Otvet)? = null,
    skBuilder: (() -> Otvet)? = null,
    vypolnit: (() -> Otvet)? = null,
    zapis: (() -> Otvet)? = null,
    chitatVsluhSrazu: Boolean = false,
    srochno: Boolean = false,
    /** Действие меняет или удаляет сохранённое: сначала спросить «правильно?». */
    val dlyaZakona: Boolean = false,
    val ostorozhno: Boolean = false,
    /** После действия показать результат на экране. */
    val pokazat: Boolean = false,
) {
    /** Само действие, уже собранное понимателем. */
    val deystvie: (() -> Otvet)? = deystvie ?: komanda ?: vybrana ?: skBuilder ?: vypolnit ?: zapis
    /** Делать тут же, без «правильно?». */
    val srazu: Boolean = srazu || chitatVsluhSrazu || srochno
}
