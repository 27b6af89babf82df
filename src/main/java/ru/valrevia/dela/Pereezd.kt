package ru.valrevia.dela

import android.content.Context

/** Записывает расписание привычки (норма, время, окно, срок) туда, где её читает экран «Привычки», и ставит её напоминания. */
object Pereezd {
    fun zapisat(c: Context, id: Long, raz: Int, vremya: String?, okno: String?, dneyCel: Int?) {
        val b = Baza(c)
        val p = b.privychkiVse().firstOrNull { it.id == id } ?: return
        b.izmenitPrivychku(id, p.nazvanie, raz, listOfNotNull(vremya), p.zachem, p.minimum, okno, dneyCel)
        Podtalkivanie.postavitVse(c)
    }
}
