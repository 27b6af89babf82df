/*
 * Checks Russian word forms after numbers in Slova, Zvuk.cherez phrases built from a number of
 * minutes, and the spoken form of ₽ from Proiznoshenie.
 */
package ru.valrevia.dela

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Word forms after a number: the rule behind every count the app says or shows. */
@RunWith(RobolectricTestRunner::class)
class SlovaTest {
    @Test
    fun formyPoChislu() {
        // 1 and 21 take the singular, and 2 and 22 the few-form. 5 and 11 take the many-form, with
        // 11 there despite ending in 1.
        assertEquals(listOf("1 дело", "2 дела", "5 дел", "11 дел", "21 дело", "22 дела"),
            listOf(1, 2, 5, 11, 21, 22).map { Slova.del(it) })
        assertEquals("1 минуту", Slova.minut(1))
        assertEquals("12 часов", Slova.chasov(12))
        assertEquals("3 дня", Slova.dney(3))
    }

    @Test
    fun cherezSkolko() {
        assertEquals(listOf("через 1 минуту", "через час", "через 11 часов", "через день", "через 21 день", "через 2 дня"),
            listOf(1, 60, 660, 1440, 21 * 1440, 2 * 1440).map { Zvuk.cherez(it) })
    }

    @Test
    fun rubliVGolose() {
        val t = Proiznoshenie.podgotovit("1 ₽, 2 ₽ и 5 ₽")
        // Each amount must get its own form: 1 рубль, 2 рубля, 5 рублей.
        assertTrue(t, t.contains("рубль") && t.contains("рубля") && t.contains("рублей"))
    }
}
