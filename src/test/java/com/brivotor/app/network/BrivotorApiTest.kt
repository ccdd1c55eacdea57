/*
 * Runs BrivotorApi against a real in-process HTTP server that gives one fixed reply per path, to
 * pin how a reply becomes a result: success, status code, message and data. JUnit builds a new
 * test instance for each test, so each test gets its own server on a free port, and @After stops
 * it.
 */
package com.brivotor.app.network

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The envelope rule every caller relies on, against a plain local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class BrivotorApiTest {
    /**
     * Port 0 lets the system pick a free port; url() reads the actual port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun answer(path: String, status: Int, body: String) = createContext(path) { ex ->
            val bytes = body.toByteArray()
            // The byte length is sent as the content length, so bodies with multi-byte characters
            // such as Yetkiniz yok. are not cut short.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        answer("/ok", 200, """{"success": true, "data": {"n": 1}}""")
        answer("/flat", 200, """{"success": true, "items": []}""")
        answer("/refused", 200, """{"success": false, "error": "Yetkiniz yok.", "message": "ignored"}""")
        answer("/conflict", 409, """{"success": true, "message": "Zaten var."}""")
        answer("/html", 502, "<html>bad gateway</html>")
        start()
    }
    private val api = BrivotorApi(ApplicationProvider.getApplicationContext())
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stop() = server.stop(0)

    @Test
    fun successNeedsA2xxStatusAndTheFlag() = runBlocking {
        val ok = api.get(url("/ok"))
        assertTrue(ok.success)
        assertEquals(1, ok.data!!.getInt("n"))
        // A 409 with success true still fails because the status must be 2xx as well; the message
        // key supplies the text.
        val conflict = api.post(url("/conflict"))
        assertFalse(conflict.success)
        assertEquals(409, conflict.statusCode)
        assertEquals("Zaten var.", conflict.message)
    }

    @Test
    fun errorWinsOverMessageAndDataFallsBackToTheBody() = runBlocking {
        // When both error and message are present, error is used.
        val refused = api.post(url("/refused"))
        assertFalse(refused.success)
        assertEquals("Yetkiniz yok.", refused.message)
        // With no data key, data is the whole body, so items is found on it.
        assertTrue(api.get(url("/flat")).data!!.has("items"))
    }

    @Test
    fun nonJsonServerErrorNamesTheStatus() = runBlocking {
        // A 502 with an HTML body cannot be read as JSON, so the result's message names the status
        // instead.
        val bad = api.get(url("/html"))
        assertFalse(bad.success)
        assertEquals("Sunucu hatası (502).", bad.message)
    }
}
