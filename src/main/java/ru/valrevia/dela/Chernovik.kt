package ru.valrevia.dela

import java.time.LocalDate

/** Черновик дела. */
data class Chernovik(
    val tekst: String,
    val den: LocalDate,
    val vremya: String?,
    val povtor: Povtor,
    val zaMinut: Int? = null,
    val vazhnoe: Boolean = false,
    /** Разбор получился неоднозначным. */
    val dvusmyslenno: Boolean = false,
    /** Исходный введённый текст. */
    val ishodnik: String = "",
    /** Заметка к делу. */
    val zametka: String = "",
    val zaSpisok: List<Int> = emptyList(),
    /** Метка. */
    val metka: String = "",
    /** Для кого дело. */
    val dlya: String? = null,
    /** Видимость. */
    val vidimost: String? = null,
    val fokus: Int = 0
)
