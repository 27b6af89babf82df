/*
 * Lists shift templates, each with a title and a comma-separated sequence of one-letter day codes.
 */
package ru.valrevia.dela

/** Шаблоны графика смен. R — рабочий, V — выходной. */
enum class Shablon(val nazvanie: String, val uzor: String, val otPonedelnika: Boolean = false) {
    /**
     * The only template with otPonedelnika set to true.
     */
    PYATIDNEVKA("Пятидневка (5/2)", "R,R,R,R,R,V,V", otPonedelnika = true),
    DVA_DVA("2 через 2", "R,R,V,V"),
    TRI_TRI("3 через 3", "R,R,R,V,V,V"),
    SUTKI_TROE("Сутки через трое", "R,V,V,V"),
    SUTKI_DVOE("Сутки через двое", "R,V,V"),
    DEN_NOCH("День — ночь — отсыпной — выходной", "D,N,O,V"),
    DEN_NOCH_DVA("2 дня — 2 ночи — 4 выходных", "D,D,N,N,O,V,V,V"),
    /**
     * Its uzor is empty, so the enum fixes no pattern for it.
     */
    SVOY("Свой узор", "")
}
