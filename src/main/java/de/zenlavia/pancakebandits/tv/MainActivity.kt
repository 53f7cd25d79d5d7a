/*
 * Hosts the game on a screen kept awake, building one GameClient from the "server" intent extra or
 * the build's URL. The composed UI reads the client's state, connection, busy and error flows and
 * picks a screen from the room view: none shows Landing, status "lobby" shows Lobby, anything else
 * shows GameScreen. Each screen's callbacks launch client calls in a composition scope and swallow
 * failures with runCatching. The first successful create or join starts the client's listen loop.
 */
package de.zenlavia.pancakebandits.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Host activity. Composable swaps Landing -> Lobby -> Game by the shared state. */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, because the composed content reads it straight away.
     */
    private lateinit var client: GameClient
    /**
     * Guards the listen loop so it starts at most once per activity instance, even if a later
     * create or join also succeeds.
     */
    private var listening = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on while the game is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Game server base URL: the intent extra "server", else the build's setting.
        client = GameClient(this, intent.getStringExtra("server") ?: BuildConfig.SERVER_URL)

        setContent {
            MaterialTheme {
                // An emission from any of these four flows recomposes the content and may switch
                // the screen chosen below.
                val view = client.state.collectAsState().value
                val connected = client.connected.collectAsState().value
                val busy = client.busy.collectAsState().value
                val error = client.error.collectAsState().value
                val scope = rememberCoroutineScope()

                Box(modifier = Modifier.fillMaxSize().background(TableBrush), contentAlignment = Alignment.TopStart) {
                    // The null branch comes first so the later branches can read view.status with
                    // view smart-cast to non-null.
                    when {
                        view == null -> Landing(
                            lastRoom = client.lastRoom,
                            busy = busy,
                            error = error,
                            onPick = { room ->
                                scope.launch {
                                    // A null room means create a new one. A failure is shown
                                    // through client.error, so a failed pick leaves Landing shown.
                                    runCatching { if (room == null) client.create() else client.join(room) }
                                        .onSuccess {
                                            // Listen runs in lifecycleScope, which is tied to the
                                            // activity's lifecycle rather than to this
                                            // composition.
                                            if (!listening) { listening = true; client.listen(lifecycleScope) }
                                        }
                                }
                            },
                        )
                        // Lobby only forwards "start", so any other action type it reports is
                        // dropped.
                        view.status == "lobby" -> Lobby(
                            view = view,
                            connected = connected,
                            busy = busy,
                            onAction = { type ->
                                if (type == "start") scope.launch { runCatching { client.start() } }
                            },
                        )
                        else -> GameScreen(
                            view = view,
                            busy = busy,
                            error = error,
                            onAction = { type, payload ->
                                scope.launch { runCatching { client.action(type, payload) } }
                            },
                        )
                    }
                }
            }
        }
    }
}
