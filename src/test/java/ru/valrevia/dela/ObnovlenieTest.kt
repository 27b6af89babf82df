/*
 * Checks that ZashchitaObnovleniy.spisok refuses an update list whose signature does not check
 * out. A local JDK HttpServer on a free port serves the same list for every path, except paths
 * ending in ".sig", which get a fixed short body. The call must throw SecurityException whose
 * message mentions «подписи»; returning normally fails the test.
 */
package ru.valrevia.dela

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** J35: the update list must carry the maker's signature; an unsigned or forged list is refused. */
@RunWith(RobolectricTestRunner::class)
class ObnovlenieTest {
    @Test
    fun nepodpisannyySpisokOtklonyon() {
        // Port 0 lets the system choose a free port, read back below through server.address.port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val telo = """{"versii":[{"kod":999,"imya":"9.9","fayl":"dela.apk","sha256":"00"}]}""".toByteArray()
        server.createContext("/") { ex ->
            val otvet = if (ex.requestURI.path.endsWith(".sig")) "AAAA".toByteArray() else telo
            ex.sendResponseHeaders(200, otvet.size.toLong()); ex.responseBody.use { it.write(otvet) }
        }
        server.start()
        // The server is stopped in finally whether the check passes or fails.
        try {
            ZashchitaObnovleniy.spisok("http://localhost:${server.address.port}/")
            fail("a list with a forged signature was accepted")
        } catch (e: SecurityException) {
            assertTrue(e.message!!.contains("подписи"))
        } finally { server.stop(0) }
    }
}
