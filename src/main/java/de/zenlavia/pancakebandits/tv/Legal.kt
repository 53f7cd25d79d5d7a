/*
 * Holds one JSON-parsed set of legal move options.
 */
package de.zenlavia.pancakebandits.tv

import org.json.JSONObject

data class Legal(
    val type: String, val piles: List<Int>, val cards: List<Int>, val duos: List<List<Int>>,
    val targets: List<Int>, val calls: List<String>
) {
    companion object {
        /**
         * A missing duos array yields an empty list; each entry is an inner array converted by
         * ints.
         */
        fun from(o: JSONObject) = Legal(
            type = o.getString("type"), piles = o.ints("piles"), cards = o.ints("cards"),
            duos = o.optJSONArray("duos")?.let { arr -> (0 until arr.length()).map { arr.getJSONArray(it).ints() } }.orEmpty(),
            targets = o.ints("targets"), calls = o.strings("calls")
        )
    }
}
