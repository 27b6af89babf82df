/*
 * Composes the habits, schedules, theme and feedback screens straight into a bare activity and
 * drives them with Pomoshch's click and input helpers. Each pokazat call builds a new activity and
 * waits, so later steps act on the newest screen. Results are checked in Baza, Tema, toasts and
 * the feedback file.
 */
package ru.valrevia.dela

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.valrevia.dela.Pomoshch.nazhat
import ru.valrevia.dela.Pomoshch.okna
import ru.valrevia.dela.Pomoshch.teksty
import ru.valrevia.dela.Pomoshch.vvesti
import java.io.File
import java.time.LocalDate

/** J8–J10: the habits, work and settings tabs, composed directly. */
@RunWith(RobolectricTestRunner::class)
class VkladkiTest {
    private val c get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use creates a new Baza over the same storage.
     */
    private val baza get() = Baza(c)

    private fun pokazat(soderzhimoe: @Composable () -> Unit) {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { OazisTema { soderzhimoe() } }
        Pomoshch.zhdat(200)
    }

    /**
     * Matches the text exactly and takes the first clickable match. If nothing matches, first
     * throws and the test fails.
     */
    private fun knopka(tekst: String) = Pomoshch.uzly().first { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == tekst } == true }

    @Test
    fun privychkaIzDialogaIOtmetkaNaPolose() {
        pokazat { RazdelPrivychek(0) {} }
        nazhat(okna(), "Добавить привычку")
        assertTrue("an empty name cannot be saved", SemanticsProperties.Disabled in knopka("Готово").config)
        vvesti(okna(), "Зарядка", "Что сделать")
        nazhat(okna(), "Готово")
        val p = baza.privychki().single()
        assertEquals("Зарядка", p.nazvanie)
        pokazat { PolosaPrivychek(0) {} }
        nazhat(okna(), "Зарядка")
        // Tapping the habit on the strip marks today, and the toast mentions its strength.
        assertTrue(LocalDate.now() in baza.otmetkiPrivychki(p.id))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("сила"))
    }

    @Test
    fun grafikOsobyyDenISmena() {
        pokazat { RazdelGrafikov(0) {} }
        nazhat(okna(), "＋ Новый график")
        nazhat(okna(), "Сохранить")
        val g = baza.grafiki().single()
        // Saving the new-schedule dialog untouched gives the DVA_DVA pattern, with its first day a
        // work shift.
        assertEquals(Shablon.DVA_DVA.uzor, g.uzor)
        assertEquals(Smena.RABOTA, okraska(g.nachalo, baza.grafiki(), emptyList()).glavnayaSmena)
        val konec = g.konec
        pokazat { NovyyGrafikDialog({}, g) {} }          // reopening and saving keeps the term
        nazhat(okna(), "Сохранить")
        assertEquals(konec, baza.grafiki().single().konec)
        val mesyac = baza.dobavitGrafik("Месяц", Shablon.DVA_DVA.uzor, LocalDate.of(2027, 1, 31), LocalDate.of(2027, 2, 27), "")
        pokazat { NovyyGrafikDialog({}, baza.grafiki().single { it.id == mesyac }) {} }   // a month from the 31st
        nazhat(okna(), "Сохранить")
        // The stored end date must survive reopening and saving unchanged.
        assertEquals(LocalDate.of(2027, 2, 27), baza.grafiki().single { it.id == mesyac }.konec)

        val den = LocalDate.now().plusDays(3)
        pokazat { OtmetitDenDialog(den, {}) {} }
        vvesti(okna(), "День рождения мамы", "Название события")
        nazhat(okna(), "Сохранить")
        // The special day is stored for the date the dialog was opened with.
        assertTrue(baza.osobye().single().naDen(den))

        pokazat { RazdelSvobodnogoGrafika(0) {} }
        nazhat(okna(), "Начать смену")
        // Starting a shift makes tekushchayaSmena non-null, and finishing it clears it.
        assertNotNull(tekushchayaSmena(baza))
        nazhat(okna(), "Закончить")
        assertNull(tekushchayaSmena(baza))
    }

    @Test
    fun temaOtzyvIKopiya() {
        pokazat { TemaContent(c) }
        nazhat(okna(), "Тёмная")
        // The choice lands in the global Tema.rezhim.
        assertEquals(Tema.TEMN, Tema.rezhim)

        pokazat { EkranOtzyva(c) }
        vvesti(okna(), "голосовой ввод", "Что нравится")
        nazhat(okna(), "Отправить")
        // The feedback is written under filesDir/sbor/fayly, and single requires exactly one
        // otzyv- file there.
        val otzyv = File(c.filesDir, "sbor/fayly").listFiles()!!.single { it.name.startsWith("otzyv-") }.readText()
        assertTrue(otzyv, otzyv.contains("Что нравится:\nголосовой ввод"))

        baza.dobavit("Оплатить свет", LocalDate.now().toString(), "12:00", Povtor.NET)
        val kopiya = baza.vJson()
        baza.udalit(baza.zaDni(LocalDate.now(), LocalDate.now()).single().id)
        // Importing the exported JSON brings back the task deleted just before.
        baza.izJson(kopiya, false)
        assertEquals("Оплатить свет", baza.zaDni(LocalDate.now(), LocalDate.now()).single().tekst)
    }
}
