package ru.valrevia.dela

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Запись свободного графика (таблица smeny): начало и конец смены в мс, сумма прошлых перерывов и
 * начало идущего перерыва (pauzaS; 0 — перерыва нет).
 */
data class RabochayaSmena(val id: Long, val nachalo: Long, val konec: Long?, val pauzyMs: Long, val pauzaS: Long) {
    val naPereryve get() = pauzaS > 0

    /** Отработано к моменту `now` (или к концу смены) без перерывов, включая идущий. */
    fun rabotaMs(now: Long): Long {
        val po = konec ?: now
        val idet = if (pauzaS > 0) po - pauzaS else 0L
        return (po - nachalo - pauzyMs - idet).coerceAtLeast(0)
    }
}

internal fun sozdatSmeny(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS smeny (id INTEGER PRIMARY KEY AUTOINCREMENT, nachalo INTEGER NOT NULL, " +
        "konec INTEGER, pauzy_ms INTEGER NOT NULL DEFAULT 0, pauza_s INTEGER NOT NULL DEFAULT 0)")
}

private fun Cursor.smena() = RabochayaSmena(getLong(0), getLong(1), if (isNull(2)) null else getLong(2), getLong(3), getLong(4))

/** Идущая (не закрытая) смена или null. */
fun tekushchayaSmena(b: Baza): RabochayaSmena? = b.readableDatabase.rawQuery(
    "SELECT id, nachalo, konec, pauzy_ms, pauza_s FROM smeny WHERE konec IS NULL ORDER BY nachalo DESC LIMIT 1", null
).use { if (it.moveToFirst()) it.smena() else null }

/** Смены, начатые с `sinceMs`, по порядку. */
fun smeny(b: Baza, sinceMs: Long): List<RabochayaSmena> = b.readableDatabase.rawQuery(
    "SELECT id, nachalo, konec, pauzy_ms, pauza_s FROM smeny WHERE nachalo >= ? ORDER BY nachalo", arrayOf(sinceMs.toString())
).use { c -> buildList { while (c.moveToNext()) add(c.smena()) } }
