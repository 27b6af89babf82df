/*
 * Stores habits and their daily marks in the SQLite tables privychki and otmetki through extension
 * functions on Baza. privychkiVse turns each non-archived row into a Privychka, adding a count of
 * marks since this week's Monday. privychki returns an empty list once PrivychkiPereezd reports
 * that the habits have moved. Inserts and updates share one builder for the editable columns.
 * Archiving only sets a flag, and marks are toggled or added per ISO date string.
 */
package ru.valrevia.dela

import android.content.ContentValues
import java.time.LocalDate

/**
 * The order matters: privychkiVse reads these columns by index 0–10, and the count subquery
 * follows at index 11.
 */
private const val POLYA_PR =
    "id, nazvanie, raz_v_nedelyu, vremya, cvet, sozdano, zachem, minimum, napominaniya, okno, dney_cel"

val GOTOVYE_PRIVYCHKI = listOf(
    "🤸 Зарядка", "💧 Выпить воды", "📖 Читать 20 минут", "🚶 Прогулка",
    "🧘 Медитация", "📵 Без телефона после 23:00", "🥗 Без сладкого",
    "😴 Лечь до 23:00", "🇬🇧 Английский 15 минут", "🏃 Пробежка"
)

/** Окна дня: периоды в виде HH:MM-HH:MM. */
val OKNA = listOf(
    "утром" to "06:00-09:00",
    "днём" to "12:00-15:00",
    "вечером" to "18:00-21:00",
    "перед сном" to "21:00-23:00"
)

/** Предложения по сроку; 0 дней значит бессрочно. */
val SROKI = listOf(
    7 to "неделя",
    14 to "2 недели",
    21 to "21 день",
    30 to "месяц",
    66 to "66 дней",
    90 to "3 месяца",
    180 to "полгода",
    0 to "бессрочно"
)

/** Активные привычки для местного экрана. */
fun Baza.privychki(): List<Privychka> =
    // После переезда в Оазис привычки живут там; местный экран пуст, даже если местные данные остались.
    if (PrivychkiPereezd.vOazise(kontekstBazy())) emptyList() else privychkiVse()

/** Все неархивные привычки. */
fun Baza.privychkiVse(): List<Privychka> = readableDatabase.rawQuery(
    "SELECT $POLYA_PR, (SELECT COUNT(*) FROM otmetki WHERE privychka_id = privychki.id AND den >= ?) " +
        "FROM privychki WHERE arkhiv = 0 ORDER BY id",
    arrayOf(LocalDate.now().with(java.time.DayOfWeek.MONDAY).toString())
).use { c ->
    buildList {
        // sdelano counts marks dated on or after this week's Monday, so on a Thursday it covers
        // Monday to Thursday. Reminders such as "08:00, 9:30,,20:15" become ["08:00","20:15"]
        // because "9:30" lacks two hour digits. A dney_cel of NULL or 0 becomes null.
        while (c.moveToNext()) add(
            Privychka(
                id = c.getLong(0), nazvanie = c.getString(1), razVNedelyu = c.getInt(2),
                vremya = c.getString(3), cvet = c.getLong(4),
                sozdano = LocalDate.parse(c.getString(5)),
                zachem = c.getString(6).orEmpty(), minimum = c.getString(7).orEmpty(),
                // Дополнительные напоминания, строкой через запятую.
                napominaniya = c.getString(8).orEmpty().split(",")
                    .map { it.trim() }.filter { it.matches(Regex("\\d{2}:\\d{2}")) },
                // Окно и срок. Срок ноль значит бессрочно.
                okno = c.getString(9),
                dneyCel = if (c.isNull(10)) null else c.getInt(10).takeIf { it > 0 },
                sdelano = c.getInt(11)
            )
        )
    }
}

/**
 * Builds only the editable columns, so izmenitPrivychku leaves cvet, sozdano and arkhiv untouched.
 */
private fun polyaPrivychki(
    nazvanie: String, razVNedelyu: Int, napominaniya: List<String>,
    zachem: String, minimum: String,
    okno: String?, dneyCel: Int?
) = ContentValues().apply {
    put("nazvanie", nazvanie)
    // Out-of-range counts are clamped, so 0 is stored as 1 and 9 as 7.
    put("raz_v_nedelyu", razVNedelyu.coerceIn(1, 7))
    // vremya — самое раннее из напоминаний.
    put("vremya", napominaniya.sorted().firstOrNull())
    // Duplicates are removed and times are sorted as strings, which orders zero-padded HH:MM
    // correctly: ["20:00","08:00","20:00"] becomes "08:00,20:00" with vremya "08:00". An empty
    // list stores a null vremya and an empty string.
    put("napominaniya", napominaniya.distinct().sorted().joinToString(","))
    put("zachem", zachem.trim())
    put("minimum", minimum.trim())
    put("okno", okno)
    // Zero or negative values are stored as NULL, which means no time limit, just like 0 in SROKI.
    put("dney_cel", dneyCel?.takeIf { it > 0 })
}

/**
 * Returns the new row id from SQLiteDatabase.insert. When the caller passes no reminders, the list
 * is built from vremya.
 */
fun Baza.dobavitPrivychku(
    nazvanie: String, razVNedelyu: Int, vremya: String?, cvet: Long,
    zachem: String = "", minimum: String = "",
    napominaniya: List<String> = listOfNotNull(vremya),
    okno: String? = null, dneyCel: Int? = null
): Long = writableDatabase.insert("privychki", null,
    polyaPrivychki(nazvanie, razVNedelyu, napominaniya, zachem, minimum, okno, dneyCel).apply {
        put("cvet", cvet)
        // Stored as an ISO date, which privychkiVse reads back with LocalDate.parse.
        put("sozdano", LocalDate.now().toString())
        put("arkhiv", 0)
    })

/**
 * Returns the number of updated rows, which is 0 for an unknown id. Omitted arguments fall back to
 * their defaults, so they clear zachem, minimum, okno and dney_cel.
 */
fun Baza.izmenitPrivychku(
    id: Long, nazvanie: String, razVNedelyu: Int, napominaniya: List<String>,
    zachem: String = "", minimum: String = "", okno: String? = null, dneyCel: Int? = null
): Int = writableDatabase.update(
    "privychki",
    polyaPrivychki(nazvanie, razVNedelyu, napominaniya, zachem, minimum, okno, dneyCel),
    "id = ?", arrayOf(id.toString())
)

/**
 * Keeps the row and its marks; privychkiVse simply stops returning it.
 */
fun Baza.arkhivPrivychki(id: Long): Int = writableDatabase.update(
    "privychki", ContentValues().apply { put("arkhiv", 1) }, "id = ?", arrayOf(id.toString())
)

/** Дни, которые уже отмечены у привычки. */
fun Baza.otmetkiPrivychki(id: Long): Set<LocalDate> = readableDatabase.rawQuery(
    "SELECT den FROM otmetki WHERE privychka_id = ?", arrayOf(id.toString())
).use { c -> buildSet { while (c.moveToNext()) add(LocalDate.parse(c.getString(0))) } }

/** Возвращает, стала ли привычка выполненной в этот день. */
fun Baza.pereklyuchitPrivychku(id: Long, den: LocalDate = LocalDate.now()): Boolean {
    // Checks whether a mark exists for this day, then deletes it if found or inserts it if not.
    val uzheEst = readableDatabase.rawQuery(
        "SELECT 1 FROM otmetki WHERE privychka_id = ? AND den = ?",
        arrayOf(id.toString(), den.toString())
    ).use { it.moveToFirst() }
    if (uzheEst)
        writableDatabase.delete("otmetki", "privychka_id = ? AND den = ?", arrayOf(id.toString(), den.toString()))
    else
        writableDatabase.insert("otmetki", null, ContentValues().apply {
            put("privychka_id", id); put("den", den.toString())
        })
    // true means the day is now marked, and false means the mark was removed.
    return !uzheEst
}

/** Отмечает день без переключения. */
fun Baza.otmetitPrivychku(id: Long, den: LocalDate = LocalDate.now()) {
    // Unlike pereklyuchitPrivychku, this never removes a mark, and a row that breaks a table
    // constraint is skipped instead of raising an error.
    writableDatabase.insertWithOnConflict("otmetki", null, ContentValues().apply {
        put("privychka_id", id); put("den", den.toString())
    }, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
}
