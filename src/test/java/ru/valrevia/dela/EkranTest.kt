/*
 * Exercises the main screen, composed directly in a plain activity so that the access gate is
 * bypassed. It types a task, saves the draft and checks the database and the alarms, sends a
 * command through the same field, ticks a task done, switches between week and month views, opens
 * the command window and the work tab, and edits the shopping card.
 */
package ru.valrevia.dela

import android.Manifest
import android.app.AlarmManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.valrevia.dela.Pomoshch.dozhdatsya
import ru.valrevia.dela.Pomoshch.nazhat
import ru.valrevia.dela.Pomoshch.okna
import ru.valrevia.dela.Pomoshch.teksty
import ru.valrevia.dela.Pomoshch.vvesti
import java.time.LocalDate

/** J3–J7: the main screen (behind the gate, composed directly): typing, drafts, saving, commands, views. */
@RunWith(RobolectricTestRunner::class)
class EkranTest {
    private val c get() = RuntimeEnvironment.getApplication()

    /**
     * The notification permission is granted before composing. The counter n is passed to Ekran
     * and bumped by its callback, so a change reported by the screen forces recomposition.
     */
    private fun otkryt(vkladka: String = "dela"): ComponentActivity {
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent {
            val n = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
            OazisTema { Ekran(n.intValue, false, {}, vkladka) { n.intValue++ } }
        }
        Pomoshch.zhdat(300)
        return a
    }

    @Test
    fun vvodSokhranenieKomandaIOtmetka() {
        otkryt()
        // Finds the send button by its "+🛒" text among nodes that have a click action.
        val knopka = Pomoshch.uzly().first { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "+🛒" } == true }
        assertTrue("an empty field cannot be sent", SemanticsProperties.Disabled in knopka.config)
        vvesti(okna(), "завтра в 10 позвонить маме")
        nazhat(okna(), "+🛒")
        // A typed phrase becomes a draft, offered as "Сохранить 1 дело" somewhere in the scrolled
        // list.
        assertTrue(Pomoshch.naytiProlistav { it == "Сохранить 1 дело" })
        nazhat(okna(), "Сохранить 1 дело")
        val zavtra = LocalDate.now().plusDays(1)
        // "завтра в 10" must place exactly one task on tomorrow's date.
        val d = Baza(c).zaDni(zavtra, zavtra).single()
        assertTrue(d.tekst, d.tekst.contains("маме"))
        // Saving a timed task must leave at least one alarm scheduled.
        assertTrue(shadowOf(c.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
        // A large negative scroll returns the list to the top, where the input field is.
        Pomoshch.listat(okna(), -100000f)
        vvesti(okna(), "что на завтра")
        nazhat(okna(), "+🛒")
        // A question typed into the same field is answered as a command; the answer appears
        // asynchronously, so the test polls for up to 3000 ms.
        assertTrue(dozhdatsya(3000) { teksty(okna()).any { it.startsWith("Завтра") && it.contains("маме") } })
        // If the task is not visible on the current day, "›" moves to the next one before the
        // search is repeated.
        if (!Pomoshch.naytiProlistav { it == d.tekst }) {
            assertTrue(Pomoshch.naytiProlistav { it == "›" }); nazhat(okna(), "›")
        }
        assertTrue(Pomoshch.naytiProlistav { it == d.tekst })
        // The first node with a toggle state is taken as the task's checkbox; its click action is
        // called directly.
        val galka = Pomoshch.uzly().first { SemanticsProperties.ToggleableState in it.config }
        galka.config[SemanticsActions.OnClick].action!!.invoke()
        Pomoshch.zhdat()
        assertTrue(Baza(c).delo(d.id)!!.sdelano)
    }

    @Test
    fun nedelyaMesyacIOknoKomand() {
        val seg = LocalDate.now()
        // Seeds today with a special date and two tasks, so the month cell must show one task and
        // count the other.
        Baza(c).dobavitOsobyy(seg, "Годовщина", 0xFFE53935, false)
        repeat(2) { Baza(c).dobavit("Дело $it", seg.toString(), null, Povtor.NET) }
        otkryt()
        assertTrue(Pomoshch.naytiProlistav { it == "Эта неделя" })
        nazhat(okna(), "Месяц")
        assertFalse(Pomoshch.naytiProlistav { it == "Эта неделя" })
        assertTrue(Pomoshch.naytiProlistav { it == "Неделя" })
        assertTrue("the event's cell draws one task and counts the other", Pomoshch.naytiProlistav { it == "+1" })
        nazhat(okna(), "Неделя")
        assertTrue(Pomoshch.naytiProlistav { it == "Эта неделя" })
        // Scrolls to the bottom to reach the command window button, then back to the top for the
        // tabs.
        Pomoshch.listat(okna(), 20000f)
        nazhat(okna(), "Окно команд")
        assertTrue("Команды" in teksty(okna()))
        nazhat(okna(), "Закрыть")
        Pomoshch.listat(okna(), -20000f)
        nazhat(okna(), "Работа")
        assertEquals(true, teksty(okna()).contains("Работа и график"))
    }

    @Test
    fun kartochkaPokupok() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { OazisTema { KartochkaPokupok(0) {} } }
        Pomoshch.zhdat(200)
        vvesti(okna(), "хлеб и молоко", "Хлеб, молоко")
        nazhat(okna(), "Добавить")
        val b = Baza(c)
        // "хлеб и молоко" is split into two separate items.
        assertEquals(2, b.pokupki().size)
        b.kupleno(b.pokupki().first().id)
        a.setContent { OazisTema { KartochkaPokupok(1) {} } }
        Pomoshch.zhdat(200)
        // After the first item is marked bought, "Убрать купленное" removes only that one.
        nazhat(okna(), "Убрать купленное")
        assertEquals(1, b.pokupki().size)
    }
}
