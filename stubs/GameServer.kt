// Stand-in for the online game server, not the game: it keeps rooms, seats and tokens and streams each
// seat its view. It computes no rules: the table comes from stubs/table.json at start and from
// PUT /api/rooms/{code}/state, which a person playing the server's part sends (see README).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.zenlavia.pancakebandits.tv.RoomCode
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class GameServer(port: Int = 8080, val rooms: MutableMap<String, Room> = ConcurrentHashMap()) {
    class Seat(val name: String, val token: String) { var streams = 0 }

    class Room(val code: String) {
        val seats = mutableListOf<Seat>()
        val watchers = CopyOnWriteArrayList<LinkedBlockingQueue<Unit>>()
        var revision = 0L
        var status = "lobby"
        var game = JSONObject()
        fun changed() = watchers.forEach { it.offer(Unit) }
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private val pool = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val base get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = pool
        http.createContext("/") { ex ->
            try { handle(ex) }
            catch (e: Failure) { runCatching { send(ex, e.status, JSONObject().put("message", e.message)) } }
            catch (e: Exception) { runCatching { send(ex, 400, JSONObject().put("message", "Ungültige Anfrage: ${e.message}")) } }
            finally { ex.close() }
        }
        http.start()
    }

    fun stop() { http.stop(0); pool.shutdownNow() }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/art/")) {
            val file = File("stubs/art", path.substringAfterLast('/'))
            if (!file.isFile) throw Failure(404, "Kein Bild")
            ex.responseHeaders.set("Content-Type", "image/png")
            ex.sendResponseHeaders(200, file.length())
            return file.inputStream().use { it.copyTo(ex.responseBody); Unit }
        }
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        if (ex.requestMethod == "POST" && path == "/api/rooms") {
            val code = generateSequence { (1..4).map { RoomCode.alphabet.random() }.joinToString("") }.first { it !in rooms }
            return join(ex, Room(code).also { rooms[code] = it }, JSONObject(body))
        }
        val match = Regex("/api/rooms/([^/]+)/(\\w+)").matchEntire(path) ?: throw Failure(404, "Unbekannte Adresse")
        val room = rooms[match.groupValues[1]] ?: throw Failure(404, "Den Raum ${match.groupValues[1]} gibt es nicht.")
        when (ex.requestMethod + " " + match.groupValues[2]) {
            "POST join" -> return join(ex, room, JSONObject(body))
            "GET events" -> return stream(ex, room, auth(ex, room))
            "PUT state" -> synchronized(room) { room.game = JSONObject(body.replace("{base}", base)); room.revision++ }
            "POST start" -> synchronized(room) {
                if (auth(ex, room) != 0) throw Failure(403, "Nur der Gastgeber kann das Spiel starten.")
                room.status = "playing"
                room.game = JSONObject(File("stubs/table.json").readText().replace("{base}", base))
                room.revision++
            }
            "POST actions" -> synchronized(room) {
                val seat = auth(ex, room)
                val req = JSONObject(body)
                if (req.optLong("revision", -1) != room.revision) throw Failure(409, "Veralteter Stand: Der Tisch hat sich inzwischen geändert.")
                val action = req.getJSONObject("action")
                val legal = view(room, seat).optJSONArray("legalActions") ?: JSONArray()
                if ((0 until legal.length()).none { legal.getJSONObject(it).optString("type") == action.optString("type") })
                    throw Failure(409, "Dieser Zug ist gerade nicht erlaubt.")
                println("action room=${room.code} seat=$seat $action")
                room.revision++
            }
            else -> throw Failure(404, "Unbekannte Adresse")
        }
        room.changed()
        send(ex, 200, JSONObject())
    }

    private fun join(ex: HttpExchange, room: Room, req: JSONObject) {
        val seat = synchronized(room) {
            room.seats.indexOfFirst { it.token == req.optString("token") }.takeIf { it >= 0 }
                ?: if (room.seats.size >= 4) throw Failure(409, "Der Raum ${room.code} ist voll.")
                else room.seats.size.also { room.seats += Seat(req.optString("name", "Gast"), UUID.randomUUID().toString()) }
        }
        room.changed()
        send(ex, 200, JSONObject().put("room", room.code).put("token", room.seats[seat].token).put("seat", seat).put("host", seat == 0))
    }

    private fun auth(ex: HttpExchange, room: Room) =
        room.seats.indexOfFirst { "Bearer ${it.token}" == ex.requestHeaders.getFirst("Authorization") }.takeIf { it >= 0 }
            ?: throw Failure(401, "Unbekannter Spieler.")

    /** One state event at connect and one after every change; a comment line each second finds a client that went. */
    private fun stream(ex: HttpExchange, room: Room, seat: Int) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val queue = LinkedBlockingQueue<Unit>()
        synchronized(room) { room.seats[seat].streams++ }
        room.changed()
        room.watchers += queue
        try {
            val out = ex.responseBody
            while (true) {
                out.write("event: state\ndata: ${synchronized(room) { view(room, seat) }}\n\n".toByteArray())
                out.flush()
                while (queue.poll(1, TimeUnit.SECONDS) == null) { out.write(":\n".toByteArray()); out.flush() }
                queue.clear()
            }
        } catch (e: Exception) {
        } finally {
            room.watchers -= queue
            synchronized(room) { room.seats[seat].streams-- }
            room.changed()
        }
    }

    /** The room's game fields as [seat] sees them: others' hands only when revealed, legal actions only on turn. */
    private fun view(room: Room, seat: Int): JSONObject {
        val v = JSONObject(room.game.toString())
        val given = v.optJSONArray("players") ?: JSONArray()
        v.put("players", JSONArray(room.seats.mapIndexed { i, s ->
            val p = (0 until given.length()).map { given.getJSONObject(it) }.firstOrNull { it.optInt("seat") == i } ?: JSONObject()
            if (!p.has("handCount")) p.put("handCount", p.optJSONArray("hand")?.length() ?: 0)
            if (i != seat && !p.optBoolean("revealed")) p.remove("hand")
            p.put("seat", i).put("name", s.name).put("online", s.streams > 0)
        }))
        if (v.optInt("turn") != seat) v.remove("legalActions")
        return v.put("room", room.code).put("revision", room.revision).put("you", seat).put("host", seat == 0).put("status", room.status)
    }

    private fun send(ex: HttpExchange, status: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = GameServer(args.firstOrNull()?.toInt() ?: 8080)
            println("Stand-in game server on ${server.base}")
        }
    }
}
