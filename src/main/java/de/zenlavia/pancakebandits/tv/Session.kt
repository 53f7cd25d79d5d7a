/*
 * Holds a room code, token, seat number and host flag as one immutable value.
 */
package de.zenlavia.pancakebandits.tv

data class Session(val room: String, val token: String, val seat: Int, val host: Boolean)
