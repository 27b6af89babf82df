/*
 * Integration tests of shared workspaces and phone linking, with each phone simulated as a
 * Pomoshch.Ustroystvo pointed at the test server. SinhrSet.voyti creates a workspace with an empty
 * code or joins one by code. Each sinhrBlok call then runs one exchange with the server. Tests
 * sync creator, joiner, creator again, so each side knows the other before tasks move. Results are
 * checked in each phone's Baza, in posted notifications, on composed screens and in voice replies.
 */
package ru.valrevia.dela

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.valrevia.dela.Pomoshch.Ustroystvo
import ru.valrevia.dela.Pomoshch.dozhdatsya
import ru.valrevia.dela.Pomoshch.nazhat
import ru.valrevia.dela.Pomoshch.okna
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import java.time.LocalDate

/** J33, J27: two phones in one workspace through the server stand-in; linking phones with a code. */
@RunWith(RobolectricTestRunner::class)
class SinhrSetTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A phone that creates a workspace (empty code) or joins one by its code, as the settings block does. */
    private fun telefon(imya: String, avtor: String, kod: String = "") = Ustroystvo(app, imya).also { t ->
        Pomoshch.naServer(t)
        // Joins only after naServer, so the join request goes to the test server.
        SinhrSet.voyti(t, kod, avtor)
    }

    @Test
    fun deloDokhoditIUdalyaetsya() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = telefon("a", "Аня")
        val b = telefon("b", "Борис", Prostranstvo.kod(a))
        // The creator's second pass is what lets it see Борис as a member.
        listOf(a, b, a).forEach { SinhrSet.sinhrBlok(it) }
        val boris = Prostranstvo.drugie(a).single { it.imya == "Борис" }.id
        val seg = LocalDate.now().toString()
        // A shared task assigned to Борис by his member id.
        val id = Baza(a).dobavit("Купить молоко", seg, "18:00", Povtor.NET, dlyaId = boris, vidimost = "obshchee")
        SinhrSet.sinhrBlok(a)
        SinhrSet.sinhrBlok(b)
        // It reaches b only after a pushes and b then pulls.
        assertTrue(Baza(b).zaDni(LocalDate.now(), LocalDate.now()).any { it.tekst == "Купить молоко" })
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notification whose title names the creator, Аня, must have been posted.
        assertTrue(nm.allNotifications.any { it.extras.getString("android.title")?.contains("Аня") == true })

        // A deletion travels in the same push-then-pull order.
        Baza(a).udalit(id)
        SinhrSet.sinhrBlok(a)
        SinhrSet.sinhrBlok(b)
        assertTrue(Baza(b).zaDni(LocalDate.now(), LocalDate.now()).none { it.tekst == "Купить молоко" })
    }

    @Test
    fun lichnyeDelaOtkryvayutsyaPereklyuchatelem() {
        Pomoshch.naServer(app)
        SinhrSet.voyti(app, "", "Оксана")
        val vera = telefon("v", "Вера", Prostranstvo.kod(app))
        listOf(app, vera, app).forEach { SinhrSet.sinhrBlok(it) }
        // The task has no assignee or visibility, so only the switch decides whether Вера sees it.
        Baza(app).dobavit("Забрать посылку", LocalDate.now().plusDays(1).toString(), null, Povtor.NET)
        val nastroyki = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { BlokNastroek({}, {}, "dop") } }
        val sprosit = { Komandy.vypolnit(vera, "что у Оксаны завтра", true)?.tekst ?: "" }
        // Вера's main screen, on her phone.
        val ekranVery = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { CompositionLocalProvider(LocalContext provides vera, LocalActivityResultRegistryOwner provides this) { Ekran(0, false, {}, "dela") {} } }
        }
        // The first click turns the switch on and the second turns it off.
        for (otkryto in listOf(true, false)) {
            val u = Pomoshch.uzly(listOf(nastroyki.window.decorView))
            // Finds the label node, then the first clickable node at or after it in traversal
            // order. That node is taken to be the switch.
            u.drop(u.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Вера видит мои личные дела" } == true })
                .first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
            Pomoshch.zhdat()
            // Both phones sync so the visibility change reaches Вера.
            listOf(app, vera).forEach { SinhrSet.sinhrBlok(it) }
            // The spoken reply doubles as the failure message.
            assertEquals(sprosit(), otkryto, "посылк" in sprosit())
            Pomoshch.zhdat(300)
            assertEquals(otkryto, "Оксана" in Pomoshch.teksty(listOf(ekranVery.window.decorView)))
            // drugie(vera).single() is Оксана. Her tasks for today and tomorrow are stored on
            // Вера's phone only while the switch is on.
            assertEquals(otkryto, Baza(vera).zaDni(LocalDate.now(), LocalDate.now().plusDays(1), Prostranstvo.drugie(vera).single().id).isNotEmpty())
        }
        // Once closed, the voice answer begins with the refusal text.
        assertTrue(sprosit(), sprosit().startsWith("Оксана не открыла вам свои дела"))
    }

    @Test
    fun bezProstranstvaNichegoNeShlyot() {
        val solo = Ustroystvo(app, "solo")
        solo.getSharedPreferences("dela", 0).edit().putString("server", "http://localhost:9/").commit()
        Baza(solo).dobavit("Своё", LocalDate.now().toString(), null, Povtor.NET)
        SinhrSet.sinhrBlok(solo)   // a send to port 9 would throw
    }

    @Test
    fun svyazkaTelefonovKodom() {
        val b = Ustroystvo(app, "lb").also { Pomoshch.naServer(it) }
        val chuzhoy = Ustroystvo(app, "lc").also { Pomoshch.naServer(it) }
        // The first phone gets its code in the voice settings.
        Pomoshch.naServer(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { BlokNastroek({}, {}, "golos") }
        nazhat(okna(), "Получить код")
        // The code arrives asynchronously, so dozhdatsya polls until it is set.
        assertTrue(dozhdatsya { BankSet.svzKod(app).isNotEmpty() })
        var otkaz = ""
        BankSet.svyazat(chuzhoy, "ZZZZZZ") { otkaz = it }
        assertTrue(dozhdatsya { otkaz.isNotEmpty() })
        assertTrue(otkaz, otkaz.startsWith("Код не подошёл"))
        var otvet = ""
        BankSet.svyazat(b, BankSet.svzKod(app)) { otvet = it }
        assertTrue(dozhdatsya { otvet.isNotEmpty() })
        assertTrue(otvet, otvet.startsWith("Связано"))
        assertTrue(BankSet.svyazano(b))
        // The link now reports two phones.
        assertEquals(2, BankSet.svzTelefonov(b))
        // A recording of one's own voice goes over to the linked phone's bank.
        Bank.importirovat(app, "Мой", listOf(Triple("Привет", Bank.SPOK, ByteArray(64))))
        // Each poll reruns b's link sync until b's bank index lists the recording.
        assertTrue(dozhdatsya { BankSet.sinhrSvyazkiFon(b); java.io.File(Bank.papka(b), "index.json").let { it.exists() && "Привет" in it.readText() } })
    }
}
