/*
 * Shows the start screen, where the room code is edited with the remote and then either joined or
 * replaced by a new room. The row of characters is one focus target. LandingKeyHandler reads and
 * writes the shared editing flag, cursor index and character array, and the row recomposes from
 * them. Joining passes the code as a string to onPick; creating a room passes null.
 */
package de.zenlavia.pancakebandits.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Start screen: the room code, edited with the D-pad, and the buttons to join or create a room. */
@Composable
internal fun Landing(lastRoom: String, busy: Boolean, error: String?, onPick: (String?) -> Unit) {
    val editing = remember { mutableStateOf(false) }
    val index = remember { mutableStateOf(0) }
    // Starts from the last joined room, or from the alphabet's first character four times when
    // there is none. The number of boxes follows the array's length.
    val code = remember { mutableStateOf(lastRoom.ifEmpty { RoomCode.alphabet.take(1).repeat(4) }.toCharArray()) }
    Column(Modifier.fillMaxSize(), Arrangement.spacedBy(20.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text(stringResource(R.string.app_name), color = Cream, fontSize = 36.sp)
        Text(
            if (editing.value) "Code bearbeiten: ▲▼ Zeichen, ◀▶ Stelle, OK fertig" else "Raumcode — OK zum Bearbeiten",
            color = Cream,
        )
        // onKeyEvent comes before tvFocus, so keys reach the handler while this row has focus.
        // Keys the handler returns false for are left for the normal D-pad handling.
        Row(
            Modifier.onKeyEvent(LandingKeyHandler(editing, index, code)).tvFocus(),
            Arrangement.spacedBy(12.dp),
        ) {
            code.value.forEachIndexed { i, c ->
                val cursor = editing.value && i == index.value
                Box(
                    Modifier.size(72.dp, 88.dp).background(if (cursor) Gold else Panel, RoundedCornerShape(8.dp))
                        .border(2.dp, Cream, RoundedCornerShape(8.dp)),
                    Alignment.Center,
                ) { Text(c.toString(), color = if (cursor) Color.Black else Cream, fontSize = 48.sp) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            TvButton("Raum beitreten", !busy) { onPick(String(code.value)) }
            TvButton("Neuen Raum erstellen", !busy) { onPick(null) }
        }
        if (error != null) Text(error, color = ErrorRed, fontSize = 20.sp)
    }
    FirstFocus()
}
