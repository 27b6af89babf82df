/*
 * Unit checks of SilaPrivychki against a habit started 60 days before seg, with only the
 * times-per-week count varying between cases.
 */
package ru.valrevia.dela

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** J8: habit strength, the week's norm and missed days in a row. */
@RunWith(RobolectricTestRunner::class)
class SilaPrivychkiTest {
    private val seg = LocalDate.of(2026, 12, 16) // среда
    private fun p(raz: Int) = Privychka(1, "Зарядка", raz, "07:00", 0xFF43A047, seg.minusDays(60))

    @Test
    fun silaINorma() {
        // Twenty-eight marked days in a row up to seg, with a daily norm, give 100. No marks give
        // 0.
        val vseDni = (0L until 28L).map { seg.minusDays(it) }.toSet()
        assertEquals(100, SilaPrivychki.procent(p(7), vseDni, seg))
        assertEquals(0, SilaPrivychki.procent(p(7), emptySet(), seg))
        // 3 раза в неделю: понедельник и вторник — норма ещё не выполнена
        val dvaDnya = setOf(seg.minusDays(2), seg.minusDays(1))
        // Two marks in seg's week fall short of three. Adding seg makes three, and the norm is
        // met. A daily norm stays unmet with two.
        assertFalse(SilaPrivychki.normaVypolnena(p(3), dvaDnya, seg))
        assertTrue(SilaPrivychki.normaVypolnena(p(3), dvaDnya + seg, seg))
        assertFalse(SilaPrivychki.normaVypolnena(p(7), dvaDnya, seg))
    }

    @Test
    fun propuskiPodryad() {
        // Last mark three days ago means the days two and one before seg were missed, giving 2, so
        // seg itself is not counted. A mark yesterday gives 0.
        assertEquals(2, SilaPrivychki.propuskovPodryad(p(7), setOf(seg.minusDays(3)), seg))
        assertEquals(0, SilaPrivychki.propuskovPodryad(p(7), setOf(seg.minusDays(1)), seg))
    }
}
