/*
 * Extension helpers read an optional JSON array under a key as a Kotlin list, giving an empty list
 * when the key is missing or is not an array.
 */
package de.zenlavia.pancakebandits.tv

import org.json.JSONArray
import org.json.JSONObject

/** JSONObject.optJSONArray plus mapping to a list. */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.objects().orEmpty()

fun JSONObject.cards(key: String): List<Card> = objects(key).map(Card::from)

fun JSONObject.ints(key: String): List<Int> = optJSONArray(key)?.ints().orEmpty()

fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()

/**
 * Any element that is not an object makes getJSONObject throw, which fails the whole list.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONArray.ints(): List<Int> = (0 until length()).map { getInt(it) }
