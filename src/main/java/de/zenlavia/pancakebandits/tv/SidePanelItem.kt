package de.zenlavia.pancakebandits.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Row content for the discard pile list in the side panel.
internal fun sidePanelItem(
    items: List<Any?>,
    busy: Boolean,
    hint: (Card) -> Unit,
    act: (String, JSONObject) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val card = items[index] as Card
    FocusableCard(
        card,
        62.dp,
        selected = false,
        locked = false,
        enabled = !busy,
        onFocus = { hint(card) },
        onClick = { act("take_discard_card", JSONObject().put("cardId", card.id)) }
    )
}
