package ru.valrevia.dela

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** J34: events and the feedback file reach the collecting server set in the settings. */
@RunWith(RobolectricTestRunner::class)
class SborTest {
    @Test
    fun sobytiyaIOtzyvDokhodyat() {
        val prishlo = ConcurrentHashMap<String, String>()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/sbor/") { ex ->
            prishlo[ex.requestURI.toString()] = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            ex.sendResponseHeaders(200, -1); ex.close()
        }
        server.start()
        try {
            val c = RuntimeEnvironment.getApplication()
            c.getSharedPreferences("dela", 0).edit().putString("server", "http://localhost:${server.address.port}/").commit()
            Sbor.sobytie(c, "prilozhenie_otkryto")
            val otvet = Otzyv.otpravit(c, Otzyv.tekst("тёмную тему", "голос", "", "виджет"))
            assertTrue(otvet.startsWith("Спасибо"))
            Sbor.otpravitSeychas(c)
            assertTrue(prishlo["/sbor/sobytiya"]!!.contains("prilozhenie_otkryto"))
            val otzyv = prishlo.entries.single { it.key.contains("otzyv-") }.value
            assertTrue(otzyv, otzyv.contains("Что нового хочу видеть:\nтёмную тему") && otzyv.contains("Что исправить / что не работает:\nвиджет"))
            // отправленное удалено — второй раз слать нечего
            prishlo.clear(); Sbor.otpravitSeychas(c)
            assertEquals(0, prishlo.size)
        } finally { server.stop(0) }
    }
}
