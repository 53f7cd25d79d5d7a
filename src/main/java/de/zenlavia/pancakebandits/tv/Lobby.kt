/*
 * Shows the waiting room: the code to share, the connection state, each seat with host, this-TV
 * and online marks, and the rules next to them. Only the host gets the start button, which sends
 * start through onAction; everyone else sees a waiting line.
 */
package de.zenlavia.pancakebandits.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Waiting room: the code to share, the players, the host's start button and the rules pages. */
@Composable
internal fun Lobby(view: View, connected: Boolean, busy: Boolean, onAction: (String) -> Unit) {
    Row(Modifier.fillMaxSize().padding(32.dp), Arrangement.spacedBy(32.dp)) {
        Column(Modifier.weight(1f), Arrangement.spacedBy(12.dp)) {
            Text("Raumcode", color = Cream)
            Text(view.room, color = Gold, fontSize = 56.sp, fontWeight = FontWeight.Bold)
            Text(if (connected) "● Verbunden" else "○ Keine Verbindung", color = if (connected) Cream else ErrorRed)
            Text("Mitspielende", color = Cream, fontSize = 22.sp)
            // The room's creator, seat 0, is its host.
            view.players.forEach { p ->
                Text(
                    p.name + (if (p.seat == 0) " · Gastgeber" else "") + (if (p.seat == view.you) " · dieser Fernseher" else "") +
                        if (p.online) " · online" else " · offline",
                    color = Cream,
                )
            }
            // view.host decides who may start, independently of the seat-0 label above.
            if (view.host) TvButton("Spiel starten", !busy) { onAction("start") }
            else Text("Warte, bis der Gastgeber das Spiel startet …", color = Cream)
        }
        Column(
            Modifier.weight(1.4f).fillMaxHeight().background(Panel).padding(16.dp).verticalScroll(rememberScrollState()),
            Arrangement.spacedBy(8.dp),
        ) {
            Texts.rules.forEach { (title, paragraphs) ->
                Text(title, color = Gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Each paragraph can take focus, so the remote steps through the rules and the
                // scrolling column follows the focus.
                paragraphs.forEach { Text(it, Modifier.tvFocus().padding(6.dp), color = Cream) }
            }
        }
    }
    FirstFocus()
}
