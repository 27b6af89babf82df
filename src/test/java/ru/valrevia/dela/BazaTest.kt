/*
 * Drives the data layer through every kind of record, both on a new database and on one created
 * with the first-version schema and then opened by Baza. The shared check, vseTablitsy, adds a
 * task, a habit, a shift schedule, a special date and a shopping item, then starts a shift and
 * completes a repeating task.
 */
package ru.valrevia.dela

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

/** The data layer on a fresh database and on one upgraded from the oldest version. */
@RunWith(RobolectricTestRunner::class)
class BazaTest {
    private val c get() = RuntimeEnvironment.getApplication()
    private val seg = LocalDate.now()

    /**
     * Each step writes through Baza and then reads the row back, so a missing table or column
     * after an upgrade fails here.
     */
    private fun vseTablitsy(b: Baza) {
        b.dobavit("Новое дело", seg.toString(), "09:00", Povtor.DEN, 15)
        assertTrue(b.zaDni(seg, seg).any { it.tekst == "Новое дело" && it.zaMinut == 15 })
        val p = b.dobavitPrivychku("Прогулка", 3, "20:00", 0xFF43A047)
        b.otmetitPrivychku(p)
        assertEquals(1, b.privychki().single { it.id == p }.sdelano)
        b.dobavitGrafik("Смены", Shablon.DVA_DVA.uzor, seg, null, "R=08:00-20:00")
        assertEquals(1, b.grafiki().size)
        b.dobavitOsobyy(seg, "Годовщина", 0xFFE53935, true)
        // The fourth argument true makes the date recur, so the same day a year later still
        // matches.
        assertTrue(b.osobye().single().naDen(seg.plusYears(1)))
        b.dobavitPokupki(listOf("Хлеб"))
        assertEquals("Хлеб", b.pokupki().single().tekst)
        SvobodnyyGrafik.nachat(c, b)
        // Starting a free schedule must leave a current shift open.
        assertNotNull(tekushchayaSmena(b))
        // a done repeating task moves to its next day instead of closing
        val id = b.zaDni(seg, seg).single { it.tekst == "Новое дело" }.id
        b.sdelano(id)
        // Povtor.DEN moves the day forward by one: today becomes tomorrow.
        assertEquals(seg.plusDays(1).toString(), b.delo(id)!!.den)
    }

    @Test
    fun novayaBaza() = vseTablitsy(Baza(c, "novaya.db"))

    @Test
    fun obnovlenieSPervoyVersii() {
        // The databases folder may not exist before the first open, so it is created first.
        val f = c.getDatabasePath("stara.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE dela (id INTEGER PRIMARY KEY AUTOINCREMENT, tekst TEXT NOT NULL, den TEXT NOT NULL, vremya TEXT, povtor TEXT NOT NULL DEFAULT '', sdelano INTEGER NOT NULL DEFAULT 0, sdelano_kogda INTEGER, sozdano INTEGER NOT NULL)")
            db.execSQL("INSERT INTO dela (tekst, den, vremya, sozdano) VALUES (?, ?, ?, ?)", arrayOf<Any>("Старое дело", seg.toString(), "10:00", 1L))
            // Sets user_version to 1 so that Baza opens this file as the oldest version.
            db.version = 1
        }
        val b = Baza(c, "stara.db")
        // The row written before the upgrade must survive it.
        assertEquals("Старое дело", b.zaDni(seg, seg).single().tekst)
        vseTablitsy(b)
    }
}
