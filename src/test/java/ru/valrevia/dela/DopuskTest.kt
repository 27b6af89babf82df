/*
 * Checks the access gate through the UI and the link handler: the main activity shows the tester
 * entry screen, a refused invitation code grants nothing, and forged, expired or empty access
 * links are rejected without storing anything. The last test shows the share window offering only
 * the ordinary link when there is no access.
 */
package ru.valrevia.dela

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.valrevia.dela.Pomoshch.dozhdatsya
import ru.valrevia.dela.Pomoshch.nazhat
import ru.valrevia.dela.Pomoshch.okna
import ru.valrevia.dela.Pomoshch.teksty
import ru.valrevia.dela.Pomoshch.vvesti

/** J1, J2: the app opens on the tester entry screen; codes and access links are checked and refused. */
@RunWith(RobolectricTestRunner::class)
class DopuskTest {
    private val c get() = RuntimeEnvironment.getApplication()

    @Test
    fun startPokazyvaetVkhodIOtklonyaetKod() {
        Pomoshch.naServer(c)
        Robolectric.buildActivity(GlavnayaActivity::class.java).setup()
        // Waits for the first composition before reading the screen.
        Pomoshch.zhdat(300)
        assertTrue(teksty(okna()).contains("«Дела» — тестовая версия"))
        // A clean test run has no stored access code.
        assertFalse(Testery.mozhno(c))
        vvesti(okna(), "PRIGL123")
        nazhat(okna(), "Войти")
        // The check runs asynchronously, so the test polls until the refusal text appears.
        assertTrue(dozhdatsya { "Код не принят." in teksty(okna()) })
        assertFalse(Testery.mozhno(c))
    }

    /**
     * Builds a VIEW intent for KodPriemActivity; with null the activity starts with no link data.
     */
    private fun ssylka(uri: String?) {
        val i = Intent(c, KodPriemActivity::class.java).setAction(Intent.ACTION_VIEW)
        if (uri != null) i.data = Uri.parse(uri)
        Robolectric.buildActivity(KodPriemActivity::class.java, i).setup()
    }

    @Test
    fun poddelnayaIstekshayaIPustayaSsylka() {
        // One day in milliseconds: 86,400,000 ahead of now.
        val zavtra = System.currentTimeMillis() + 86_400_000L
        // Three cases: a forged signature that expires tomorrow, the same signature with an expiry
        // 1000 ms after the epoch, and no link at all.
        for (u in listOf("ru.valrevia.dela://kod?tip=tester&do=$zavtra&podpis=MEUCIQDforged",
                         "ru.valrevia.dela://kod?tip=tester&do=1000&podpis=MEUCIQDforged", null)) {
            ssylka(u)
            // All three must give the same damaged-link toast and leave the access type unset.
            assertEquals("Код не принят: ссылка повреждена", ShadowToast.getTextOfLatestToast())
            assertNull(c.getSharedPreferences("dela", 0).getString("dostup_tip", null))
        }
        // With nothing stored, the access description reads "нет".
        assertEquals("нет", KodyDostupa.opisanie(c))
    }

    @Test
    fun priglashenieNePredlagaetsyaBezDopuska() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { OazisTema { Podelitsya.Okno(a) {} } }
        Pomoshch.zhdat(200)
        val t = teksty(okna())
        // Without access only the ordinary link is offered, with no text mentioning the test
        // version.
        assertTrue(t.any { it.startsWith("Обычную ссылку") })
        assertFalse(t.any { it.contains("Тестовую") })
    }
}
