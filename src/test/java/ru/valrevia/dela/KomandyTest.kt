/*
 * Runs typed commands through Komandy against a real Baza and checks what they change: tasks and
 * their undo, alarms and timers, habits, shift schedules and dates, shopping, settings and modes,
 * focus and summaries. The time is fixed at 09:00 today, so relative times such as "в 10" and "в
 * 7" resolve predictably.
 */
package ru.valrevia.dela

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.LocalDateTime

/** J11–J18: typed or spoken commands through Komandy and their plans' actions. */
@RunWith(RobolectricTestRunner::class)
class KomandyTest {
    private val c get() = RuntimeEnvironment.getApplication()
    private val baza get() = Baza(c)
    /**
     * At 09:00, "в 10" is still ahead today, while "в 7" has already passed.
     */
    private val seychas = LocalDateTime.now().withHour(9).withMinute(0)
    /**
     * Returns the answer text, or an empty string when there is no result.
     */
    private fun skazat(f: String) = Komandy.vypolnit(c, f, true, seychas)?.tekst ?: ""
    private val zavtra = seychas.toLocalDate().plusDays(1)

    @Test
    fun deloSpisokIPovtori() {
        assertTrue(skazat("завтра в 10 позвонить в банк").isNotEmpty())
        val d = baza.zaDni(zavtra, zavtra).single()
        assertTrue(d.tekst, d.tekst.contains("банк", ignoreCase = true))
        assertEquals("10:00", d.vremya)
        val spisok = skazat("что на завтра")
        assertTrue(spisok, spisok.contains("банк"))
        // "повтори" must give back exactly the previous answer.
        assertEquals(spisok, skazat("повтори"))
    }

    @Test
    fun otmetkaPerenosUdalenieIOtmena() {
        val seg = seychas.toLocalDate()
        baza.dobavit("Купить корм", seg.toString(), "18:00", Povtor.NET)
        baza.dobavit("Полить цветы", seg.toString(), "19:00", Povtor.NET)
        // Reading the list first lets "отметь вторую" pick a task by its position; with the 18:00
        // and 19:00 tasks, the second one is Полить цветы.
        skazat("что на сегодня")
        skazat("отметь вторую")
        assertTrue(baza.zaDni(seg, seg).single { it.tekst == "Полить цветы" }.sdelano)
        // An edit leaves an undo: «отмени» brings the task back as it was, done mark and note too.
        skazat("отмени")
        skazat("пояснение к цветы взять лейку")
        assertEquals("Взять лейку", baza.zaDni(seg, seg).single { it.tekst == "Полить цветы" }.zametka)
        skazat("отмени")
        // Two undos in a row restore the task to how it was before both edits: no note and not
        // done.
        assertEquals(null to false, baza.zaDni(seg, seg).single { it.tekst == "Полить цветы" }.let { it.zametka to it.sdelano })
        skazat("перенеси корм на завтра")
        assertEquals(zavtra.toString(), baza.zaDni(seg, zavtra).single { it.tekst == "Купить корм" }.den)
        skazat("удали задачу про корм")
        assertTrue(baza.zaDni(seg, zavtra).none { it.tekst == "Купить корм" })
        skazat("отмени")
        // The undone deletion brings the task back; the range runs through the day after tomorrow
        // so that the moved date is included.
        assertTrue(baza.zaDni(seg, zavtra.plusDays(1)).any { it.tekst == "Купить корм" })
        // There is no fifth item, yet the command still answers with some text.
        assertTrue(skazat("удали пятую").isNotEmpty())
        // A blank phrase is not understood as any command, so the result is null.
        assertNull(Komandy.ponyat(c, "   ", seychas))
    }

    @Test
    fun budilnikITaymer() {
        skazat("разбуди меня в 7")
        // 7:00 has passed at 09:00, so the range includes tomorrow.
        assertTrue(baza.zaDni(seychas.toLocalDate(), zavtra).any { it.vremya == "07:00" })
        skazat("отмени")
        assertTrue(baza.zaDni(seychas.toLocalDate(), zavtra).none { it.vremya == "07:00" })
        val t = skazat("таймер на 10 минут")
        assertTrue(t, t.contains("10"))
        assertTrue(baza.zaDni(seychas.toLocalDate(), zavtra).any { it.tekst.contains("Таймер") })
    }

    @Test
    fun privychkiGolosom() {
        skazat("добавь привычку зарядка")
        val p = baza.privychki().single()
        assertTrue(p.nazvanie, p.nazvanie.contains("арядк"))
        assertTrue(skazat("как мои привычки").contains("арядк"))
        skazat("удали привычку зарядка")
        assertTrue(baza.privychki().isEmpty())
    }

    @Test
    fun grafikIDatyGolosom() {
        skazat("график 2 через 2 с завтра")
        // "2 через 2 с завтра" creates one schedule.
        assertEquals(1, baza.grafiki().size)
        assertTrue(skazat("какая у меня смена завтра").isNotEmpty())
        skazat("отметь 15го апреля день рождения мамы красным")
        val o = baza.osobye().single()
        assertEquals(4, o.den.monthValue); assertEquals(15, o.den.dayOfMonth)
        // A birthday is stored as recurring every year.
        assertTrue(o.kazhdyyGod)
        assertTrue(skazat("начинаю работу").isNotEmpty())
        assertNotNull(tekushchayaSmena(baza))
        skazat("конец смены")
        // "конец смены" closes the shift that "начинаю работу" opened.
        assertNull(tekushchayaSmena(baza))
    }

    @Test
    fun pokupkiGolosom() {
        skazat("добавь в покупки хлеб и молоко")
        // The first letter is capitalised before comparing, so the case used when storing does not
        // matter.
        assertEquals(setOf("Хлеб", "Молоко"), baza.pokupki().map { it.tekst.replaceFirstChar { ch -> ch.uppercase() } }.toSet())
        assertTrue(skazat("что купить").contains("хлеб", ignoreCase = true))
        skazat("купил хлеб")
        assertTrue(baza.pokupki().single { it.tekst.contains("хлеб", true) }.kupleno)
        skazat("убери купленное")
        // Only the unbought item, молоко, is left.
        assertEquals(1, baza.pokupki().size)
    }

    @Test
    fun nastroykiGolosomIRezhimy() {
        assertTrue(skazat("который час").isNotEmpty())
        skazat("включи тёмную тему")
        assertEquals(Tema.TEMN, Tema.rezhim)
        skazat("напоминай тихо")
        assertEquals(Zvuk.TIHO, Zvuk.rezhim(c))
        // The mode has to be saved first so that it can be switched on by its name.
        Rezhimy.sokhranit(c, Rezhim("taksi", "Такси", "🚕", zvonki = "izbr"))
        skazat("включи режим такси")
        assertEquals("taksi", Rezhimy.aktivnyyId(c))
        assertTrue(skazat("какой режим").contains("Такси"))
        skazat("выключи режим")
        assertNull(Rezhimy.aktivnyyId(c))
        skazat("голосовой режим")
        assertTrue(Rezhimy.golosovoy(c))
        skazat("выключи голосовой режим")
        assertTrue(!Rezhimy.golosovoy(c))
    }

    @Test
    fun fokusIItogi() {
        val f = skazat("полтора часа фокуса на отчёт")
        // "полтора часа" must turn into 90 minutes.
        assertTrue(f, f.contains("90 минут"))
        skazat("закончи фокус")
        baza.dobavit("Отчёт", seychas.toLocalDate().toString(), null, Povtor.NET)
        // With exactly one task today, the day's summary counts "из 1".
        assertTrue(skazat("итог дня").contains("из 1"))
        assertTrue(skazat("итог недели").isNotEmpty())
    }
}
