package ru.valrevia.dela

/**
 * zaVse prefers zaSpisok. zaMinut counts only when that list is empty, and a null zaMinut then
 * gives no reminders.
 */
data class Delo(
    val id: Long,
    val tekst: String,
    val den: String,
    val vremya: String?,
    val povtor: Povtor,
    val sdelano: Boolean,
    val zaMinut: Int? = null,
    val vazhnoe: Boolean = false,
    val perenoseno: Int = 0,
    val zametka: String? = null,
    val zaSpisok: List<Int> = emptyList(),
    val metka: String? = null,
    val avtor: String? = null,
    val avtorId: String? = null,
    val dlyaId: String? = null,
    val vidimost: String? = null,
    val fokus: Int = 0
) {
    // если список пуст — берём одиночное zaMinut
    fun zaVse(): List<Int> = if (zaSpisok.isEmpty()) listOfNotNull(zaMinut) else zaSpisok
}
