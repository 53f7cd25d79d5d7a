/*
 * Steps one room-code character through a fixed alphabet, wrapping around at both ends.
 */
package de.zenlavia.pancakebandits.tv

object RoomCode {
    const val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun cycle(current: Char, step: Int): Char {
        val i = alphabet.indexOf(current).coerceAtLeast(0)
        // A character outside the alphabet counts as index 0. Adding the length keeps the index
        // non-negative for any step down to minus the length, so 'A' with step -1 gives
        // (0-1+32)%32=31, which is '9'.
        return alphabet[(i + step + alphabet.length) % alphabet.length]
    }
}
