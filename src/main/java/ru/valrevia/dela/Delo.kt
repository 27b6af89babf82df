/*
 * Describes one task with its day, time, repeat rule and reminder offsets, plus helpers that move
 * its date forward through the repeat rule and label days in Russian.
 */
package ru.valrevia.dela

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

    /** Дата дела на [seg] и дальше: у повторяющегося — ближайший повтор не раньше [seg]. */
    fun dataKogda(seg: java.time.LocalDate): java.time.LocalDate {
        // Expects den as ISO year-month-day text; any other form makes parse throw.
        var d = java.time.LocalDate.parse(den)
        // Steps through repeats until the date reaches seg; when sleduyushchiy returns null the
        // loop breaks, so the result can stay before seg.
        while (d.isBefore(seg)) d = povtor.sleduyushchiy(d) ?: break
        return d
    }
}

private val RU_DATY = java.util.Locale("ru")

/** «Сегодня», «Завтра», «Послезавтра», «Вчера», иначе день недели («Пятница»). */
fun podpisDnya(den: java.time.LocalDate, seg: java.time.LocalDate): String = when (java.time.temporal.ChronoUnit.DAYS.between(seg, den)) {
    // The count runs from seg to den, so a den two days after seg gives 2 and «Послезавтра»; any
    // other count falls to the weekday name.
    0L -> "Сегодня"
    1L -> "Завтра"
    2L -> "Послезавтра"
    -1L -> "Вчера"
    else -> den.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, RU_DATY).replaceFirstChar { it.uppercase() }
}

/** Коротко: «5 мар». */
fun java.time.LocalDate.korotko(): String = format(java.time.format.DateTimeFormatter.ofPattern("d MMM", RU_DATY)).trimEnd('.')
