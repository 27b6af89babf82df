package ru.valrevia.dela

import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

data class Privychka(
    val id: Long,
    val nazvanie: String,
    val razVNedelyu: Int,
    val vremya: String?,
    val cvet: Long,
    val sozdano: LocalDate,
    val zachem: String = "",
    val minimum: String = "",
    // Несколько напоминаний на разные времена; пусто — берётся одно, из `vremya`
    val napominaniya: List<String> = emptyList(),
    // Окно дня в виде «начало-конец»; null — окна нет
    val okno: String? = null,
    // Обязательство: сколько дней всего
    val dneyCel: Int? = null,
    // Сколько раз отмечена на этой неделе (с понедельника)
    val sdelano: Int = 0
) {
    /**
     * Any value of 7 or more counts as daily.
     */
    val kazhdyyDen get() = razVNedelyu >= 7

    fun chastota(): String = if (kazhdyyDen) "каждый день" else "${Slova.raz(razVNedelyu)} в неделю"

    /** Все времена напоминаний: из списка, а если его нет — одно из `vremya` */
    fun vseNapominaniya(): List<String> =
        (if (napominaniya.isEmpty()) listOfNotNull(vremya) else napominaniya).sorted()

    /** День привычки по счёту: день создания — первый */
    fun denNomer(seg: LocalDate = LocalDate.now()): Int =
        ChronoUnit.DAYS.between(sozdano, seg).toInt() + 1

    /** Обязательство: «день 4 из 21». Без цели по дням — null. */
    fun progress(seg: LocalDate = LocalDate.now()): String? {
        val cel = dneyCel ?: return null
        // Created today gives day 1; past the goal day 30 of 21 reads "день 21 из 21". Before
        // sozdano the day can be zero or negative.
        val den = denNomer(seg).coerceAtMost(cel)
        return "день $den из $cel"
    }

    /** Конец окна дня. Без окна или если окно кончается не позже 06:00 — 21:00. */
    fun konecDnya(): LocalTime {
        // "22:00-07:30" ends after 06:00 and is used; "23:00-05:00" gives 21:00. An unparsable end
        // throws.
        val konecOkna = okno?.split("-")?.getOrNull(1)
            ?.let { LocalTime.parse(it) }
        // Окно через полночь кончается утром — границей для дня это не годится
        return if (konecOkna != null && konecOkna.isAfter(LocalTime.of(6, 0))) konecOkna
        else LocalTime.of(21, 0)
    }

    /**
     * Имя без ведущих символов, не являющихся буквами или цифрами (эмодзи, значки).
     * Если ничего не осталось — исходное имя.
     */
    fun chistoeNazvanie(): String {
        val goly = nazvanie.replace(Regex("^[^\\p{L}\\d]+"), "").trim()
        // "🔥 Бег" gives "Бег" and digits are kept; a name made only of symbols stays unchanged.
        return goly.ifEmpty { nazvanie }
    }
}
