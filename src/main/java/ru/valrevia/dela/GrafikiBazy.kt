/*
 * Reads and writes schedules and special days in SQLite through extension functions on Baza,
 * storing dates as ISO strings and parsing them back. Read functions map each row to Grafik or
 * Osobyy by column position, while writes build ContentValues and return the new row id or the
 * affected row count. okraska combines already loaded lists into what one date shows.
 */
package ru.valrevia.dela

import android.content.ContentValues
import java.time.LocalDate

// Фиксированная палитра: название цвета → ARGB.
val PALITRA = listOf(
    "красный" to 0xFFE53935L, "оранжевый" to 0xFFFB8C00L, "жёлтый" to 0xFFFDD835L,
    "зелёный" to 0xFF43A047L, "голубой" to 0xFF039BE5L,   "синий" to 0xFF3949ABL,
    "фиолетовый" to 0xFF8E24AAL, "розовый" to 0xFFD81B60L
)

fun Baza.grafiki(): List<Grafik> {
    val list = mutableListOf<Grafik>()
    readableDatabase.rawQuery(
        "SELECT id, nazvanie, uzor, nachalo, konec, vremya, aktiven FROM grafiki ORDER BY id",
        null
    ).use { c ->
        while (c.moveToNext()) {
            // Column indexes follow the SELECT order; a null end date stays null, with no upper
            // bound, and a null vremya becomes an empty string.
            list += Grafik(
                c.getLong(0), c.getString(1), c.getString(2),
                LocalDate.parse(c.getString(3)), c.getString(4)?.let { s -> LocalDate.parse(s) },
                c.getString(5) ?: "", c.getInt(6) == 1
            )
        }
    }
    return list
}

fun Baza.dobavitGrafik(nazvanie: String, uzor: String, nachalo: LocalDate, konec: LocalDate?, vremya: String): Long {
    val v = ContentValues().apply {
        put("nazvanie", nazvanie); put("uzor", uzor); put("nachalo", nachalo.toString())
        // New schedules are always stored as active.
        put("konec", konec?.toString()); put("vremya", vremya); put("aktiven", 1)
    }
    return writableDatabase.insert("grafiki", null, v)
}

fun Baza.izmenitGrafik(id: Long, nazvanie: String, uzor: String, nachalo: LocalDate, konec: LocalDate?, vremya: String): Int {
    val v = ContentValues().apply {
        put("nazvanie", nazvanie); put("uzor", uzor); put("nachalo", nachalo.toString())
        // aktiven is not in the values, so an update keeps its current state.
        put("konec", konec?.toString()); put("vremya", vremya)
    }
    return writableDatabase.update("grafiki", v, "id = ?", arrayOf(id.toString()))
}

// Время по умолчанию для смены R: Пятидневка — 9–18, сутки — 8–8, остальное — 8–20.
fun vremyaPoUmolchaniyu(sh: Shablon): Map<String, String> {
    val den = if (sh == Shablon.PYATIDNEVKA) "09:00-18:00" else "08:00-20:00"
    // Example: SUTKI_TROE gives R "08:00-08:00", PYATIDNEVKA gives "09:00-18:00", and other
    // templates give "08:00-20:00"; D and N never change.
    val rd = if (sh == Shablon.SUTKI_TROE || sh == Shablon.SUTKI_DVOE) "08:00-08:00" else den
    return mapOf("R" to rd, "D" to "08:00-20:00", "N" to "20:00-08:00")
}

fun Baza.udalitGrafik(id: Long): Int =
    writableDatabase.delete("grafiki", "id = ?", arrayOf(id.toString()))

fun Baza.osobye(): List<Osobyy> {
    val list = mutableListOf<Osobyy>()
    // substr(den, 6) keeps the "MM-DD" part of the ISO date, so the order ignores the year:
    // 2024-03-08 comes before 2020-05-01.
    readableDatabase.rawQuery(
        "SELECT id, den, nazvanie, cvet, kazhdyy_god FROM osobye ORDER BY substr(den, 6)",
        null
    ).use { c ->
        while (c.moveToNext()) {
            list += Osobyy(c.getLong(0), LocalDate.parse(c.getString(1)), c.getString(2),
                c.getLong(3), c.getInt(4) == 1)
        }
    }
    return list
}

fun Baza.dobavitOsobyy(den: LocalDate, nazvanie: String, cvet: Long, kazhdyyGod: Boolean): Long {
    val v = ContentValues().apply {
        put("den", den.toString()); put("nazvanie", nazvanie)
        put("cvet", cvet); put("kazhdyy_god", if (kazhdyyGod) 1 else 0)
    }
    return writableDatabase.insert("osobye", null, v)
}

fun Baza.udalitOsobyy(id: Long): Int =
    writableDatabase.delete("osobye", "id = ?", arrayOf(id.toString()))

// Что рисовать в дне: пары (график, его смена) и особые дни на эту дату.
fun okraska(den: LocalDate, grafiki: List<Grafik>, osobye: List<Osobyy>): OkraskaDnya {
    // Schedules whose smena returns null (inactive, or the date is outside their range) are
    // dropped.
    val smeny = grafiki.mapNotNull { g -> g.smena(den)?.let { g to it } }
    return OkraskaDnya(smeny, osobye.filter { it.naDen(den) })
}
