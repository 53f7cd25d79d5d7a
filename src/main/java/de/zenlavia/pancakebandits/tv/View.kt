/*
 * Turns one JSON game-state snapshot into an immutable View, and offers lookups of a player by
 * seat and of a legal action by type. The from factory reads each key once and builds nested
 * players, cards and actions through their own from functions.
 */
package de.zenlavia.pancakebandits.tv

import org.json.JSONObject

data class View(
    val room: String,
    val revision: Long,
    val you: Int,
    val host: Boolean,
    val status: String,
    val phase: String,
    val turn: Int,
    val round: Int,
    val players: List<Player>,
    val deckCount: Int,
    val discardTops: List<Card?>,
    val discardCounts: List<Int>,
    val pendingDraw: List<Card>,
    val inspectedPile: List<Card>,
    val legal: List<Legal>,
    val caller: Int,
    val call: String,
    val roundVoid: Boolean,
    val winners: List<Int>,
    val target: Int,
    val extraTurns: Int,
    val extraTurn: Boolean
) {
    /**
     * Returns the first player whose seat matches, or null when no player has that seat.
     */
    fun player(seat: Int) = players.firstOrNull { it.seat == seat }
    /**
     * Returns the first legal action of the given type, or null when that action isn't offered.
     */
    fun action(type: String) = legal.firstOrNull { it.type == type }

    companion object {
        fun from(o: JSONObject): View {
            // A missing discardTops array gives an empty list instead of an error.
            val discard = o.optJSONArray("discardTops")
            // Only room, revision, you and status use get* calls, which throw JSONException when
            // the key is absent. The rest fall back to defaults: false, an empty string, or 0. The
            // exception is caller, which falls back to -1.
            return View(
                room = o.getString("room"),
                revision = o.getLong("revision"),
                you = o.getInt("you"),
                host = o.optBoolean("host"),
                status = o.getString("status"),
                phase = o.optString("phase"),
                turn = o.optInt("turn"),
                round = o.optInt("round"),
                players = o.objects("players").map(Player::from),
                deckCount = o.optInt("deckCount"),
                discardTops = if (discard == null) emptyList() else (0 until discard.length()).map {
                    // JSON null slots stay as null entries instead of being dropped, so every
                    // index keeps its position.
                    if (discard.isNull(it)) null else Card.from(discard.getJSONObject(it))
                },
                discardCounts = o.ints("discardCounts"),
                pendingDraw = o.cards("pendingDraw"),
                inspectedPile = o.cards("inspectedPile"),
                legal = o.objects("legalActions").map(Legal::from),
                caller = o.optInt("caller", -1),
                call = o.optString("call"),
                roundVoid = o.optBoolean("roundVoid"),
                winners = o.ints("winners"),
                target = o.optInt("target"),
                extraTurns = o.optInt("extraTurns"),
                extraTurn = o.optBoolean("extraTurn")
            )
        }
    }
}
