package ru.valrevia.dela

/**
 * Запись: дело на дату ([D]) или сумма с категорией и описанием ([T]).
 */
sealed class Zapis {
    /**
     * Only tekst and den are required; the rest default to no repeat, no reminder, not ambiguous
     * and empty text.
     */
    data class D(
        val tekst: String,
        val den: java.time.LocalDate,
        val vremya: String?,            // null, если время не указано
        val povtor: Povtor = Povtor.NET,
        // Напоминание «за N минут»: null — без напоминания.
        val zaMinut: Int? = null,
        // Пометка, что разбор был неоднозначным.
        val dvusmyslenno: Boolean = false,
        // Исходный текст записи.
        val ishodnik: String = "",
        val zaSpisok: List<Int> = emptyList(),
        val zametka: String = "",
    ) : Zapis()
    data class T(
        val summa: Double,
        val kategoriya: String,
        val opisanie: String,
    ) : Zapis()
}
