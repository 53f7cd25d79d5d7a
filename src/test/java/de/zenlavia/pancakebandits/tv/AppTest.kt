/*
 * Drives MainActivity on a Robolectric TV configuration against an in-process GameServer. launch
 * passes the server's base URL and can seed the saved room. Other players and server-side state
 * changes go over plain HTTP through send and push, and sent checks the actions the server prints
 * to stdout, which the class captures. lobby and table build the common starting points: a room
 * created by the TV and joined by a second player, optionally already started.
 */
package de.zenlavia.pancakebandits.tv

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GameServer

/** One test a job, through MainActivity as the program joins it, against the stand-in server in-process. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppTest {
    // Queued effects run on the test's thread as on the TV's main one; unconfined, a state that the client
    // sets on its IO thread would recompose there.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Port 0 picks a free port. The reconnect test later starts a new server on that same port
     * with the same rooms.
     */
    private var server = GameServer(0)
    private lateinit var tv: ActivityScenario<MainActivity>
    private val printed = ByteArrayOutputStream()
    /**
     * Redirects stdout into printed, so sent can see the actions the server prints; stop restores
     * it.
     */
    private val stdout = System.out.also { System.setOut(PrintStream(printed, true)) }
    /**
     * The same preferences file the app keeps lastRoom and token_<code> in.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("pancake-bandits", 0)

    /**
     * Closes the activity before the server stops, so the client's stream ends first.
     */
    @After fun stop() { tv.close(); System.setOut(stdout); server.stop() }

    private fun launch(lastRoom: String? = null) {
        // commit writes synchronously, so the activity reads the seeded room when it starts.
        lastRoom?.let { prefs.edit().putString("lastRoom", it).commit() }
        // Leaves touch mode, as on a TV, so D-pad focus and key events behave as they do with a
        // remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        tv = ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("server", server.base))
    }

    /**
     * Matches substrings, so one label is enough to find a line that contains it.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the [index]th element with that text once it is enabled (not while the TV is busy). */
    private fun click(text: String, index: Int = 0) {
        // Waits until at least index + 1 matching nodes are enabled, so clicks never land while
        // the TV is busy.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().size > index }
        compose.onAllNodes(hasText(text) and isEnabled())[index].performClick()
    }

    /**
     * Sends a full down and up pair for each key and waits for idle after each one, so every step
     * is handled before the next.
     */
    private fun press(vararg codes: Int) = codes.forEach { code ->
        tv.onActivity {
            it.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            it.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }

    /** A call as another player, or as the person playing the server's part. */
    private fun send(method: String, path: String, body: String) =
        (URL(server.base + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
            // Reads errorStream for statuses of 300 and above, so error bodies are parsed too.
            JSONObject((if (responseCode < 300) inputStream else errorStream).reader().readText())
        }

    /** The action as the stand-in prints it when it takes it. */
    private fun sent(action: String) = compose.waitUntil(10_000) { printed.toString().contains(action) }

    private fun card(id: Int, kind: String) = """{"id":$id,"kind":"$kind","name":"","flavor":"mint","asset":""}"""

    /** Pushes a game state as round [round] and waits until the TV shows it. */
    private fun push(room: String, round: Int, state: String) {
        // Every push uses a new round number. Waiting for "Runde N ·" then proves the TV shows
        // this state and not the one before.
        send("PUT", "/api/rooms/$room/state", """{"round":$round,$state}""")
        waitFor("Runde $round ·")
    }

    /** The TV creates a room and Ben joins it. */
    private fun lobby(): String {
        launch()
        click("Neuen Raum erstellen")
        waitFor("Spiel starten")
        // single() also checks that the TV created exactly one room.
        val room = server.rooms.keys.single()
        send("POST", "/api/rooms/$room/join", """{"name":"Ben"}""")
        // The second player joined over HTTP without an event stream, so it shows as offline.
        waitFor("Ben · offline")
        return room
    }

    /**
     * The pantry count after the start confirms the table is shown.
     */
    private fun table() = lobby().also { click("Spiel starten"); waitFor("44 Karten") }

    @Test
    fun startShowsTheLastRoomOnTheLanding() {
        launch("QRST")
        waitFor("Raum beitreten")
        "QRST".forEach { compose.onNodeWithText("$it").assertExists() }
        // The activity must keep the screen on.
        tv.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }
    }

    @Test
    fun dpadEditsTheCodeThatIsJoined() {
        launch("AAAA")
        // Enters editing, changes the first character, moves right, changes the second twice and
        // leaves editing with BACK. The join then fails for "B8AA", which proves which code was
        // sent.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("Raumcode — OK zum Bearbeiten").assertExists()
        click("Raum beitreten")
        waitFor("Den Raum B8AA gibt es nicht.")
        compose.onNodeWithText("Raum beitreten").assertExists()
    }

    @Test
    fun createShowsTheLobbyAndSavesTheToken() {
        val room = server.rooms.getValue(lobby())
        compose.onNodeWithText(room.code).assertExists()
        // The host's seat token is saved under token_<code>.
        assertEquals(room.seats[0].token, prefs.getString("token_${room.code}", null))
    }

    @Test
    fun joiningAgainGetsTheSameSeat() {
        // Another player creates the room, so the TV joins as a second seat.
        val room = send("POST", "/api/rooms", """{"name":"Anna"}""").getString("room")
        launch(room)
        click("Raum beitreten")
        waitFor("TV-Spieler · dieser Fernseher · online")
        waitFor("Warte, bis der Gastgeber")
        tv.close()
        // No room is seeded here, so the saved room is joined again, and the seat count staying at
        // 2 shows that the TV reused its seat.
        launch()
        click("Raum beitreten")
        waitFor("TV-Spieler · dieser Fernseher · online")
        assertEquals(2, server.rooms.getValue(room).seats.size)
    }

    @Test
    fun lobbyFollowsTheRoomAndReconnects() {
        val room = lobby()
        val ben = server.rooms.getValue(room).seats[1].token
        // Opening the event stream with the second player's token marks that player online, and
        // disconnecting it marks them offline again.
        val stream = (URL(server.base + "/api/rooms/$room/events").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $ben"); inputStream }
        waitFor("Ben · online")
        stream.disconnect()
        waitFor("Ben · offline")
        server.stop()
        waitFor("Keine Verbindung")
        // Restarts on the old port with the same rooms, so the client's reconnect finds its room.
        server = GameServer(URL(server.base).port, server.rooms)
        waitFor("● Verbunden")
    }

    @Test
    fun hostReadsTheRulesAndStartsTheGame() {
        lobby()
        waitFor(Texts.rules.last().second.last())
        click("Spiel starten")
        waitFor("Nimm eine Karte")
        assertEquals("playing", server.rooms.values.single().status)
    }

    @Test
    fun tableShowsEveryPartExplainsTheFocusedCardAndFliesMovedCards() {
        val room = table()
        listOf("Runde 1 · Ziel 40 Punkte", "44 Karten", "Ablage 1 (1)", "Ablage 2 (1)", "Hand 3", "Du: Punkte 0").forEach(::waitFor)
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Professor Kroko")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Professor Kroko").performSemanticsAction(SemanticsActions.RequestFocus)
        waitFor(Texts.roles.getValue("duo-kroko").effect)
        // Leo's pile top (card 13) moves into the hand: while it flies it shows twice.
        compose.mainClock.autoAdvance = false
        send("PUT", "/api/rooms/$room/state", """{"discardTops":[null,${card(14, "bonus-baker")}],"discardCounts":[0,1],
            "players":[{"seat":0,"hand":[${card(1, "duo-kroko")},${card(13, "duo-leo")}]}]}""")
        val leo = hasContentDescription("Leo Löwenherz") or hasText("Leo Löwenherz", substring = true)
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            // The pile now shows "leer" once, and the moved card shows twice: in the hand and in
            // flight.
            compose.onAllNodesWithText("leer").fetchSemanticsNodes().size == 1 && compose.onAllNodes(leo).fetchSemanticsNodes().size == 2
        }
        // Advances well past 450 ms, so the flight finishes and only the card in the hand remains.
        compose.mainClock.advanceTimeBy(1_000)
        compose.mainClock.autoAdvance = true
        assertEquals(1, compose.onAllNodes(leo).fetchSemanticsNodes().size)
    }

    @Test
    fun eachLegalMoveIsSentWithItsChoice() {
        val room = table()
        click("44 Karten")
        sent("""{"type":"draw_pantry"}""")
        push(room, 2, """"phase":"choose_draw","pendingDraw":[${card(20, "duo-fox")}],"discardTops":[null,null],
            "legalActions":[{"type":"keep_card","cards":[20],"piles":[0,1]}]""")
        // Picking the drawn card only sets keep, which enables the piles; the second empty pile
        // then sends pile 1 with card 20.
        click("Fuchs")
        click("leer", 1)
        sent("""{"pile":1,"cardId":20,"type":"keep_card"}""")
        val actions = """"phase":"actions","legalActions":[{"type":"play_duo","duos":[[1,2]]},{"type":"call","calls":["stop","last_chance"]},{"type":"end_turn"}]"""
        push(room, 3, actions)
        // Ids 1 and 2 are not in the hand, so the button uses the "#id" fallback.
        click("Duo: #1 + #2")
        sent("""{"cardIds":[1,2],"type":"play_duo"}""")
        push(room, 4, actions)
        click("Noch einen Pfannkuchen")
        sent("""{"call":"last_chance","type":"call"}""")
        push(room, 5, actions)
        click("Zug beenden")
        sent("""{"type":"end_turn"}""")
        push(room, 6, """"phase":"steal_target","legalActions":[{"type":"steal","targets":[1]}]""")
        click("Ben (offline)")
        sent("""{"target":1,"type":"steal"}""")
        push(room, 7, """"phase":"kroko_pile","discardTops":[null,null],"legalActions":[{"type":"kroko_pile","piles":[0,1]}]""")
        waitFor("Welchen Ablagestapel siehst du durch? Wähle ihn auf dem Tisch.")
        click("leer")
        sent("""{"pile":0,"type":"kroko_pile"}""")
        val kroko = """"phase":"kroko_card","inspectedPile":[${card(30, "collector-honey")}],
            "legalActions":[{"type":"take_discard_card","cards":[30]}]"""
        push(room, 8, kroko)
        click("Honigtopf")
        sent("""{"cardId":30,"type":"take_discard_card"}""")
        push(room, 9, kroko)
        // Raises the server's revision without sending the new state, so the TV's next action is
        // answered with the outdated-state message.
        server.rooms.getValue(room).revision++
        click("Honigtopf")
        waitFor("Veralteter Stand")
    }

    @Test
    fun roundAndMatchEndShowTheResults() {
        val room = table()
        push(room, 2, """"phase":"round_end","roundVoid":true,"legalActions":[{"type":"next_round"}],
            "players":[{"seat":1,"revealed":true,"hand":[${card(40, "special-recipe")}],"roundScore":3,"score":12}]""")
        listOf("Speisekammer leer — keine Punkte.", "Goldene Rezeptseite", "Punkte 12 · Runde 3").forEach(::waitFor)
        click("Nächste Runde")
        sent("""{"type":"next_round"}""")
        // Winner seat 1 is shown by name.
        push(room, 3, """"phase":"match_end","winners":[1],"target":40""")
        waitFor("Gewonnen: Ben · Ziel: 40 Punkte")
    }
}
