/*
 * Talks to a game server over HTTP for one room at a time. create and join post a player name and
 * any saved token, keep the returned Session, and store the room and token in shared preferences
 * so a later join of the same code sends that token again. listen keeps an event stream open while
 * a session exists, turns "state" events into the state flow and reconnects after drops. start and
 * action post commands with the session token; action needs a received state, since it sends that
 * view's revision. busy and error are updated around each join and command.
 */
package de.zenlavia.pancakebandits.tv

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** HTTP and event-stream client for the TV controller flow. */
class GameClient(context: Context, private val base: String) {
    private val prefs = context.getSharedPreferences("pancake-bandits", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow<View?>(null)
    val state: StateFlow<View?> = _state.asStateFlow()
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    var session: Session? = null
        private set
    @Volatile private var streaming: HttpURLConnection? = null
    /**
     * Empty when no room has been saved yet.
     */
    val lastRoom: String get() = prefs.getString("lastRoom", "") ?: ""

    suspend fun create(name: String = "TV-Spieler") = joinRequest("/api/rooms", name, "", true)

    suspend fun join(code: String, name: String = "TV-Spieler") {
        // Filled by an earlier successful joinRequest for this code; empty when none, and the
        // token then goes to the server as an empty string.
        val token = prefs.getString("token_$code", "").orEmpty()
        joinRequest("/api/rooms/$code/join", name, token, false)
    }

    private suspend fun joinRequest(path: String, name: String, token: String, create: Boolean) {
        withContext(Dispatchers.IO) {
            _busy.value = true
            try {
                val body = JSONObject().put("name", name).put("token", token)
                // Joins send no Authorization header; the saved token travels in the body instead.
                val res = request(path, "POST", body, null)
                // getString and getInt throw if the response lacks a field, which the catch below
                // reports; a missing "host" counts as false.
                session = Session(res.getString("room"), res.getString("token"), res.getInt("seat"), res.optBoolean("host"))
                prefs.edit()
                    .putString("lastRoom", session!!.room)
                    .putString("token_${session!!.room}", session!!.token)
                    .apply()
                _error.value = null
            } catch (e: Exception) { _error.value = e.message ?: e.toString(); throw e }
            finally { _busy.value = false }
        }
    }

    /** Reconnect-forever event stream, waiting between attempts with a backoff of up to 10 s. */
    fun listen(scope: CoroutineScope): Job = scope.launch(Dispatchers.IO) {
        // Backoff after repeated failures: 500, 1000, 2000, 4000, 8000, then 10000 ms for every
        // later attempt.
        var delayMs = 500L
        // Cancelling the job disconnects the open stream, which ends a read that waits on a quiet one.
        launch { try { awaitCancellation() } finally { streaming?.disconnect() } }
        // Checked before each attempt, so the loop runs until the job is cancelled or no session
        // is left.
        while (session != null) {
            try {
                stream()
                _connected.value = false
                // A stream that ends without an exception resets the wait, so the next attempt
                // comes after 500 ms and a following failure waits 1000 ms.
                delayMs = 500
            } catch (e: Exception) {
                _connected.value = false
                _error.value = e.message ?: "Verbindung unterbrochen"
            }
            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(10_000)
        }
    }

    suspend fun start() = call("/api/rooms/${need().room}/start", JSONObject())

    suspend fun action(type: String, payload: JSONObject = JSONObject()) {
        val s = need()
        // Does nothing until a first state event has arrived, because the revision comes from that
        // view.
        val v = _state.value ?: return
        val body = JSONObject()
            .put("actionId", UUID.randomUUID().toString())
            .put("revision", v.revision)
            .put("action", payload.put("type", type))
        call("/api/rooms/${s.room}/actions", body)
    }

    private suspend fun call(path: String, body: JSONObject) = withContext(Dispatchers.IO) {
        _busy.value = true
        // need() runs inside the try, so a missing session also lands in error before the
        // exception is rethrown.
        try { request(path, "POST", body, need().token); _error.value = null }
        catch (e: Exception) { _error.value = e.message; throw e }
        finally { _busy.value = false }
    }

    private fun stream() {
        val s = need()
        // Kept in streaming so that cancelling the listen job can disconnect this connection.
        val c = connection("/api/rooms/${s.room}/events", "GET", s.token).also { streaming = it }
        // Zero disables the 20 s read timeout from connection(), so a quiet event stream is never
        // cut for idling; it ends when the server closes it, an error occurs or the listen job is cancelled.
        c.readTimeout = 0
        // Thrown here and caught by listen, which shows the message and retries.
        if (c.responseCode !in 200..299) throw failure(c)
        _connected.value = true
        c.inputStream.bufferedReader().use { r ->
            var event = ""
            val data = StringBuilder()
            while (true) {
                val line = r.readLine() ?: break
                when {
                    // Parses server-sent events: a name line, one or more data lines joined
                    // without separators, then a blank line that ends the event.
                    line.startsWith("event: ") -> event = line.removePrefix("event: ")
                    line.startsWith("data: ") -> data.append(line.removePrefix("data: "))
                    line.isEmpty() -> {
                        // Only "state" events with data change the view; other events are dropped
                        // at the blank line.
                        if (event == "state" && data.isNotEmpty()) {
                            _state.value = View.from(JSONObject(data.toString()))
                            _error.value = null
                        }
                        data.clear(); event = ""
                    }
                }
            }
        }
    }

    private fun request(path: String, method: String, body: JSONObject, token: String?): JSONObject {
        val c = connection(path, method, token)
        c.doOutput = true
        c.outputStream.bufferedWriter().use { it.write(body.toString()) }
        // errorStream can be null, which leaves text empty.
        val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A 404 whose body is {"message":"x"} fails with "x"; a non-JSON body or a blank message
        // gives "HTTP 404".
        if (c.responseCode !in 200..299) throw IllegalStateException(runCatching { JSONObject(text).optString("message") }.getOrNull().orEmpty().ifBlank { "HTTP ${c.responseCode}" })
        return JSONObject(text)
    }

    private fun connection(path: String, method: String, token: String?): HttpURLConnection =
        (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            // Join requests pass null here, so only commands and the event stream carry the bearer
            // token.
            if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun failure(c: HttpURLConnection): Exception {
        val t = c.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        return IllegalStateException(runCatching { JSONObject(t).optString("message") }.getOrNull().orEmpty().ifBlank { "HTTP ${c.responseCode}" })
    }

    private fun need(): Session = session ?: throw IllegalStateException("Kein Raum verbunden")
}
