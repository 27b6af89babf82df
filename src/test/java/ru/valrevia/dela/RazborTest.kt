/*
 * Tests Razbor.razobrat, which turns a typed phrase into drafts. Zapis.D is a task draft with day,
 * time, repeat, text and lead times; when the third argument is true, Zapis.T is an expense with
 * sum, category and text. A fixed "now" makes words such as «завтра» or weekday names give the
 * same dates on every run.
 */
package ru.valrevia.dela

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalDateTime

/** J4: typed phrases become task drafts (Razbor.razobrat). */
@RunWith(RobolectricTestRunner::class)
class RazborTest {
    /**
     * 16 December 2026 is a Wednesday at 09:00, so «завтра» is 17 December and the next Monday is
     * 21 December.
     */
    private val seychas = LocalDateTime.of(2026, 12, 16, 9, 0) // среда

    @Test
    fun napomniZavtraVPyat() {
        val d = Razbor.razobrat("напомни завтра в пять позвонить маме", seychas).single() as Zapis.D
        assertEquals(LocalDate.of(2026, 12, 17), d.den)
        // Either reading of «в пять» is accepted.
        assertTrue(d.vremya, d.vremya == "17:00" || d.vremya == "05:00")
        assertTrue(d.tekst, d.tekst.contains("позвонить маме", ignoreCase = true))
    }

    @Test
    fun kazhdyyPonedelnik() {
        val d = Razbor.razobrat("каждый понедельник в 9 утра планёрка", seychas).single() as Zapis.D
        assertEquals(Povtor.NEDELYA, d.povtor)
        assertEquals("09:00", d.vremya)
        // Worked date: from Wednesday the 16th, the next Monday is the 21st.
        assertEquals(LocalDate.of(2026, 12, 21), d.den)
    }

    @Test
    fun nochSredstvoIZaraneeIKopeyki() {
        // «ночью» places 2 at 02:00 rather than 14:00.
        assertEquals("02:00", (Razbor.razobrat("ночью в 2 проверить сервер", seychas).single() as Zapis.D).vremya)
        val sredstvo = Razbor.razobrat("купить моющее средство", seychas).single() as Zapis.D
        assertEquals("a word on «сред» is no Wednesday", seychas.toLocalDate(), sredstvo.den)
        // In expense mode the trailing number is the sum, and a word with no known category gets
        // «Прочее».
        assertEquals(Zapis.T(300.0, "Прочее", "моющее средство"), Razbor.razobrat("моющее средство 300", seychas, true).single())
        val dvaRaza = Razbor.razobrat("завтра в 5 позвонить маме напомни за час и ещё за 10 минут", seychas).single() as Zapis.D
        // Lead times are kept in the order spoken: «за час» is 60 and «за 10 минут» is 10. The
        // reminder words are dropped, and the text starts with a capital.
        assertEquals(listOf(60, 10), dvaRaza.zaSpisok)
        assertEquals("Позвонить маме", dvaRaza.tekst)
        // A comma decimal parses: "250,50" becomes 250.5.
        assertEquals(Zapis.T(250.5, "Еда", "кофе"), Razbor.razobrat("кофе 250,50", seychas, true).single())
        assertEquals("Дети", Razbor.kategoriya("игрушка"))
    }

    @Test
    fun dvaDelaCherezIEshche() {
        val vse = Razbor.razobrat("купить хлеб и ещё молоко", seychas)
        // «и ещё» splits the phrase into two drafts.
        assertEquals(2, vse.size)
    }
}
