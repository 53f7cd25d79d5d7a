/*
 * Holds a card's five fields and builds one from a JSON object.
 */
package de.zenlavia.pancakebandits.tv

import org.json.JSONObject

data class Card(
    val id: Int,
    val kind: String,
    val name: String,
    val flavor: String,
    val asset: String,
) {
    companion object {
        /**
         * getInt and getString throw JSONException when a key is missing or cannot be converted.
         */
        fun from(o: JSONObject) = Card(
            id = o.getInt("id"),
            kind = o.getString("kind"),
            name = o.getString("name"),
            flavor = o.getString("flavor"),
            asset = o.getString("asset"),
        )
    }
}
