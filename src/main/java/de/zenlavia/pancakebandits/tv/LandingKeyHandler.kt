/*
 * Handles remote key presses for room-code entry by updating three shared Compose states; a true
 * result marks the key as handled here.
 */
package de.zenlavia.pancakebandits.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// D-pad editing of the four-character room code: center toggles edit mode,
// left/right move the cursor, up/down cycle the character under it.
internal class LandingKeyHandler(
    private val editing: MutableState<Boolean>,
    private val index: MutableState<Int>,
    private val code: MutableState<CharArray>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown acts, so each press fires once rather than again on KeyUp.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                editing.value = !editing.value
                true
            }
            // Back only leaves edit mode; outside editing it returns false so the key stays
            // unhandled here.
            Key.Back, Key.Escape -> if (editing.value) {
                editing.value = false
                true
            } else false

            Key.DirectionLeft -> if (editing.value && index.value > 0) {
                index.value--
                true
            } else false

            // The index is kept within 0..3, the four character positions.
            Key.DirectionRight -> if (editing.value && index.value < 3) {
                index.value++
                true
            } else false

            Key.DirectionUp, Key.DirectionDown -> if (editing.value) {
                val delta = if (event.key == Key.DirectionUp) 1 else -1
                // Assigns a new array because in-place edits keep the same reference, so the state
                // would not register a change.
                code.value = code.value.copyOf().also { it[index.value] = RoomCode.cycle(code.value[index.value], delta) }
                true
            } else false

            else -> false
        }
    }
}
