package ru.valrevia.dela

import android.content.ContentValues
import java.time.LocalDate

/**
 * sdelano_kogda holds milliseconds, so it is divided by 1000 for 'unixepoch' (1700000000000
 * becomes 1700000000). Days are local calendar days, with each day counted once, from ot onward.
 */
fun Baza.dniSVypolnennym(ot: LocalDate): Set<LocalDate> = readableDatabase
    .rawQuery("SELECT DISTINCT date(sdelano_kogda / 1000, 'unixepoch', 'localtime') FROM dela WHERE sdelano = 1 AND sdelano_kogda IS NOT NULL", null)
    .use { c ->
        val set = mutableSetOf<LocalDate>()
        while (c.moveToNext()) c.getString(0)?.let { LocalDate.parse(it) }?.let { if (!it.isBefore(ot)) set += it }
        set
    }

/** Оставляет на сегодня главные несделанные дела, остальные разовые переносит на завтра. */
fun Baza.ostavitGlavnye(seg: LocalDate, ostavit: Set<Long> = emptySet(), skolko: Int = 3): List<Long> {
    val nesdelannye = zaDni(seg, seg).filter { !it.sdelano }
    // The list is in priority order: explicitly kept tasks, then important ones, then timed ones,
    // then the rest. distinctBy keeps the first occurrence. With skolko 3 and five ids in ostavit,
    // all five are kept.
    val glavnye = (nesdelannye.filter { it.id in ostavit } + nesdelannye.filter { it.vazhnoe } +
            nesdelannye.filter { it.vremya != null } + nesdelannye)
        .distinctBy { it.id }.take(maxOf(skolko, ostavit.size))
    // Only one-off tasks (Povtor.NET) are moved, and each move adds 1 to perenoseno. Repeating
    // tasks always stay.
    val sdvinut = nesdelannye.filter { it.id !in glavnye.map(Delo::id).toSet() && it.povtor == Povtor.NET }
    sdvinut.forEach { delo ->
        writableDatabase.execSQL(
            "UPDATE dela SET den = ?, perenoseno = perenoseno + 1 WHERE id = ?",
            arrayOf<Any>(seg.plusDays(1).toString(), delo.id))
    }
    return sdvinut.map(Delo::id)
}

/** Возвращает дела на указанный день. */
fun Baza.vernutNaSegodnya(id: List<Long>, seg: LocalDate) = id.forEach {
    // Only den is reset here, and perenoseno keeps its count. An empty list changes nothing.
    writableDatabase.update("dela", ContentValues().apply {
        put("den", seg.toString())
    }, "id = ?", arrayOf(it.toString()))
}
