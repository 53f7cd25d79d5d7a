/*
 * Tests LandingKeyHandler directly on shared state, and GameClient against a local HttpServer
 * whose answers depend only on the request path. Each test sets events before the client listens.
 * create, join and listen then read from that server, and the assertions check the client's state
 * and error values.
 */
package de.zenlavia.pancakebandits.tv

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.KeyEvent as AndroidKey

/** The D-pad editing rules and GameClient's event stream and failures, against a server that answers as told. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private var events = ""
    /**
     * Binds to loopback on a free port and answers each path with a fixed status and body.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val (status, body) = when {
                path == "/api/rooms" -> 200 to """{"room":"ABCD","token":"t","seat":0,"host":true}"""
                // Returns whatever the running test put into events as the stream body.
                path.endsWith("/events") -> 200 to events
                // Any path containing ZZZZ gets a 404 with a JSON message; every other path gets a
                // 500 with a plain body.
                path.contains("ZZZZ") -> 404 to """{"message":"Den Raum gibt es nicht."}"""
                else -> 500 to "kaputt"
            }
            // A length of 0 makes the body chunked, so any body length can be written.
            ex.sendResponseHeaders(status, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val client = GameClient(ApplicationProvider.getApplicationContext(), "http://127.0.0.1:${http.address.port}")

    @After fun stop() = http.stop(0)

    private val editing = mutableStateOf(false)
    private val index = mutableStateOf(0)
    private val code = mutableStateOf("AAAA".toCharArray())
    /**
     * Wraps an Android key event in a Compose KeyEvent and returns whether the handler consumed
     * it.
     */
    private fun key(key: Int, action: Int = AndroidKey.ACTION_DOWN) =
        LandingKeyHandler(editing, index, code)(KeyEvent(AndroidKey(action, key)))

    @Test
    fun arrowsEditOnlyInEditModeAndTheCursorStaysOnTheCode() {
        // Outside editing, arrows and BACK are not consumed, and neither is a key-up of CENTER;
        // only a CENTER key-down starts editing.
        assertFalse(key(AndroidKey.KEYCODE_DPAD_UP))
        assertFalse(key(AndroidKey.KEYCODE_DPAD_RIGHT))
        assertFalse(key(AndroidKey.KEYCODE_BACK))
        assertFalse(key(AndroidKey.KEYCODE_DPAD_CENTER, AndroidKey.ACTION_UP))
        assertTrue(key(AndroidKey.KEYCODE_DPAD_CENTER))
        // The cursor stops at both ends: LEFT at index 0 and RIGHT at index 3 are not consumed.
        assertFalse(key(AndroidKey.KEYCODE_DPAD_LEFT))
        repeat(3) { assertTrue(key(AndroidKey.KEYCODE_DPAD_RIGHT)) }
        assertFalse(key(AndroidKey.KEYCODE_DPAD_RIGHT))
        assertEquals(3, index.value)
        assertTrue(key(AndroidKey.KEYCODE_BACK))
        assertFalse(editing.value)
    }

    @Test
    fun onlyStateEventsWithDataReplaceTheViewAndDataLinesJoin() = runBlocking {
        // The first state event's two data lines join into one JSON object with revision 3. The
        // ping event and the state event without data must leave it unchanged.
        events = "event: state\ndata: {\"room\":\"ABCD\",\"revision\":3,\ndata: \"you\":0,\"status\":\"lobby\"}\n\n" +
            "event: ping\ndata: {\"room\":\"ABCD\",\"revision\":1,\"you\":0,\"status\":\"lobby\"}\n\nevent: state\n\n"
        client.create()
        val listening = client.listen(CoroutineScope(Dispatchers.IO))
        // Gives the IO listener time to read the stream before it is cancelled.
        Thread.sleep(1_500)
        listening.cancel()
        assertEquals(3L, client.state.value?.revision)
        assertNull(client.error.value)
    }

    @Test
    fun aFailedJoinShowsTheServersMessageOrTheStatus() = runBlocking {
        assertTrue(runCatching { client.join("ZZZZ") }.isFailure)
        assertEquals("Den Raum gibt es nicht.", client.error.value)
        // The 500 body is not JSON with a message, so the error falls back to the status text.
        runCatching { client.join("YYYY") }
        assertEquals("HTTP 500", client.error.value)
    }
}
