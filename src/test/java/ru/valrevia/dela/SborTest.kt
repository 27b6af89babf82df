/*
 * Sends one event and one feedback text to the collecting server set by Pomoshch.naServer, then
 * checks what the server holds. It also checks that a second send adds nothing.
 */
package ru.valrevia.dela

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

/** J34: events and the feedback file reach the collecting server (the stand-in) set in the settings. */
@RunWith(RobolectricTestRunner::class)
class SborTest {
    @Test
    fun sobytiyaIOtzyvDokhodyat() {
        val c = RuntimeEnvironment.getApplication()
        Pomoshch.naServer(c)
        Sbor.sobytie(c, "prilozhenie_otkryto")
        val otvet = Otzyv.otpravit(c, Otzyv.tekst("тёмную тему", "голос", "", "виджет"))
        assertTrue(otvet.startsWith("Спасибо"))
        Sbor.otpravitSeychas(c)
        // The server's sbor/ endpoint lists the stored events under "sobytiya" and the stored file
        // names under "fayly".
        val tam = JSONObject(URL(Pomoshch.servery.first + "sbor/").readText())
        val sob = tam.getJSONArray("sobytiya")
        assertTrue((0 until sob.length()).any { sob.getJSONObject(it).getString("tag") == "prilozhenie_otkryto" })
        // Takes the last otzyv- name in case earlier feedback files are present.
        val imya = (0 until tam.getJSONArray("fayly").length()).map { tam.getJSONArray("fayly").getString(it) }.last { it.startsWith("otzyv-") }
        val otzyv = File("target/server-test/sbor/$imya").readText()
        // The first and fourth answers must appear under their own headings.
        assertTrue(otzyv, otzyv.contains("Что нового хочу видеть:\nтёмную тему") && otzyv.contains("Что исправить / что не работает:\nвиджет"))
        // отправленное удалено — второй раз слать нечего
        Sbor.otpravitSeychas(c)
        // The count is compared with the one read after the first send.
        assertEquals(sob.length(), JSONObject(URL(Pomoshch.servery.first + "sbor/").readText()).getJSONArray("sobytiya").length())
    }
}
