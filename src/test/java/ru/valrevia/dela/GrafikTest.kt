/*
 * Builds shift schedules from two templates and checks the shift each day gets, the formatted
 * hours of a shift and null for days before the start or after the end date.
 */
package ru.valrevia.dela

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** J9: a shift schedule from a template gives each day its shift kind. */
@RunWith(RobolectricTestRunner::class)
class GrafikTest {
    private val nachalo = LocalDate.of(2026, 12, 1)

    @Test
    fun dvaCherezDva() {
        val g = Grafik(1, "Смены", Shablon.DVA_DVA.uzor, nachalo, null, "R=08:00-20:00")
        assertEquals(listOf(Smena.RABOTA, Smena.RABOTA, Smena.VYKHODNOY, Smena.VYKHODNOY, Smena.RABOTA),
            (0L..4L).map { g.smena(nachalo.plusDays(it)) })
        // The stored "R=08:00-20:00" comes back with an en dash between the times.
        assertEquals("08:00–20:00", g.chasy(Smena.RABOTA))
        // A day before the start has no shift.
        assertNull(g.smena(nachalo.minusDays(1)))
    }

    @Test
    fun denNochOtsypnoy() {
        val g = Grafik(2, "Сутки", Shablon.DEN_NOCH.uzor, nachalo, nachalo.plusDays(30), "")
        val smeny = (0L..3L).map { g.smena(nachalo.plusDays(it))!! }
        assertEquals(listOf(true, true, false, false), smeny.map { it.rabochaya })
        // The end date is day 30, so day 31 gives null.
        assertNull(g.smena(nachalo.plusDays(31)))
    }
}
