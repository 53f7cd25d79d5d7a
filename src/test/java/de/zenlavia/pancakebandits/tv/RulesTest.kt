/*
 * Checks that the coach line's title and body follow from phase, turn, calls and points, and that
 * View parsing keeps empty discard slots, applies defaults and throws JSONException when a
 * required field is absent.
 */
package de.zenlavia.pancakebandits.tv

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The coach line's branches and the view's parsing, which the table and the moves rest on. */
class RulesTest {
    private fun view(fields: String) = View.from(JSONObject("""{"room":"ABCD","revision":1,"you":0,"status":"playing",$fields}"""))
    /**
     * Tom at seat 0 holds 8 card points, which the actions cases expect back as "8 von 7" or "8
     * Punkte"; Ben at seat 1 is the name expected when turn is 1.
     */
    private val players = """"players":[{"seat":0,"name":"Tom","cardPoints":8},{"seat":1,"name":"Ben"}]"""
    private val endTurn = """"legalActions":[{"type":"end_turn"}]"""

    /**
     * Each key is the fields added to the base view and each value the expected title and body
     * joined by a slash; the key is also the failure message, so a failing case names itself, and
     * turn 7 matches no seat, so the generic "Jemand" is expected.
     */
    @Test
    fun coachLineFollowsPhaseTurnAndPoints() = mapOf(
        """"phase":"match_end","turn":1""" to "Partie beendet/",
        """"phase":"round_end","turn":1,"roundVoid":true""" to "Runde gewertet/Speisekammer leer — keine Punkte.",
        """"phase":"round_end"""" to "Runde gewertet/Alle Hände liegen offen.",
        """"phase":"draw","turn":1,"call":"last_chance"""" to "Ben ist am Zug/Letzte Chance: noch ein Zug für alle anderen.",
        """"phase":"draw","turn":7""" to "Jemand ist am Zug/",
        """"phase":"actions","extraTurns":1,$endTurn""" to "Extrazug wartet/Zug beenden — danach ziehst du noch einmal.",
        """"phase":"actions",$endTurn""" to "Nichts mehr zu tun/8 von 7 Punkten — der Zug endet gleich.",
        """"phase":"actions"""" to "8 Punkte — Ansage möglich/Duos ausspielen, ansagen oder weiterspielen.",
        """"phase":"actions","you":3,"turn":3""" to "Duos ausspielen oder Zug beenden/0 von 7 Punkten bis zur Ansage.",
        """"phase":"draw","extraTurn":true""" to "Du bist noch einmal dran/Leo schenkt dir einen weiteren Zug.",
        """"phase":"choose_draw"""" to "Eine behalten/Die andere legst du offen ab.",
        """"phase":"steal_target"""" to "Fuchs & Elster/Wem stiehlst du eine zufällige Karte?",
        """"phase":"kroko_pile"""" to "Professor Kroko/Welchen Ablagestapel siehst du durch?",
        """"phase":"lobby"""" to "/",
    ).forEach { (fields, line) -> Texts.coach(view("$players,$fields")).let { assertEquals(fields, line, "${it.title}/${it.body}") } }

    @Test
    fun viewKeepsEmptyPilesInPlaceAndFillsOptionalFields() {
        // The null first entry checks that an empty discard pile keeps its slot rather than
        // shifting later piles down.
        val v = view(""""discardTops":[null,{"id":5,"kind":"duo-leo","name":"Leo","flavor":"mint","asset":""}],
            "legalActions":[{"type":"play_duo","duos":[[1,2],[3,4]]}]""")
        assertNull(v.discardTops[0])
        assertEquals(5, v.discardTops[1]?.id)
        assertEquals(listOf(listOf(1, 2), listOf(3, 4)), v.action("play_duo")?.duos)
        // An action type absent from legalActions gives null, and an absent caller is expected to
        // default to -1.
        assertNull(v.action("call"))
        assertEquals(-1, v.caller)
    }

    @Test
    fun missingRequiredFieldsThrow() {
        // Each object lacks one field the parser requires: View has no revision, Legal no type and
        // Player no name.
        assertThrows(JSONException::class.java) { View.from(JSONObject("""{"room":"ABCD","you":0,"status":"lobby"}""")) }
        assertThrows(JSONException::class.java) { Legal.from(JSONObject("""{"piles":[0]}""")) }
        assertThrows(JSONException::class.java) { Player.from(JSONObject("""{"seat":0}""")) }
    }
}
