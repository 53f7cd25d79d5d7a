/*
 * Builds a player snapshot from JSON. Only seat and name are required; the other fields fall back
 * to the opt defaults of false, 0 or an empty list.
 */
package de.zenlavia.pancakebandits.tv

import org.json.JSONObject

data class Player(
    val seat: Int,
    val name: String,
    val online: Boolean,
    val handCount: Int,
    val hand: List<Card>,
    val played: List<Card>,
    val score: Int,
    val roundScore: Int,
    val cardPoints: Int?,
    val revealed: Boolean,
) {
    companion object {
        /**
         * isNull is true for a missing key as well as for JSON null, so cardPoints is null unless
         * a value is present.
         */
        fun from(o: JSONObject) = Player(
            seat = o.getInt("seat"),
            name = o.getString("name"),
            online = o.optBoolean("online"),
            handCount = o.optInt("handCount"),
            hand = o.cards("hand"),
            played = o.cards("played"),
            score = o.optInt("score"),
            roundScore = o.optInt("roundScore"),
            cardPoints = if (o.isNull("cardPoints")) null else o.getInt("cardPoints"),
            revealed = o.optBoolean("revealed"),
        )
    }
}
