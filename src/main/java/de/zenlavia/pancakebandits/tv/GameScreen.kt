/*
 * Draws the TV's game table and the look shared by its screens: colours, a D-pad focus frame,
 * buttons and card faces. GameScreen turns a View into the other players, the pantry, the discard
 * piles, the drawn cards, your own hand and one button per legal action, and reports every choice
 * as onAction(type, payload). While it composes, it records where each card sits on screen. When a
 * card's place changes between revisions it adds a Flight, and FlyingCard animates that card over
 * the table and then removes it. The focused card feeds the side panel, which explains the card
 * or, in the kroko phases, shows the pile choice.
 */
package de.zenlavia.pancakebandits.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The felt behind every screen. */
internal val TableBrush = Brush.verticalGradient(listOf(Color(0xFF2E6B45), Color(0xFF123524)))
internal val Cream = Color(0xFFFFF4DC)
internal val Gold = Color(0xFFFFC93C)
internal val ErrorRed = Color(0xFFFF9A8F)
internal val Panel = Color(0x66000000)

/** Card art by URL, filled by [loadImage]. */
internal val imageCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Labels for the server's call codes; a code missing here is shown as the raw code.
 */
private val callWords = mapOf("stop" to "Beute sichern", "last_chance" to "Noch einen Pfannkuchen")

/**
 * Used by tvFocus and tvClick. composed gives every element its own focused flag, so the gold
 * border shows only on the element that has focus, and onFocus runs each time focus arrives. The
 * padding sits inside the border, so content never touches it.
 */
private fun Modifier.frame(onFocus: () -> Unit) = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
        .border(3.dp, if (focused) Gold else Color.Transparent, RoundedCornerShape(8.dp)).padding(5.dp)
}

/** Reachable with the D-pad, framed while focused. */
internal fun Modifier.tvFocus(): Modifier = frame {}.focusable()

/** Reachable with the D-pad, framed while focused; center acts only while [enabled]. */
internal fun Modifier.tvClick(enabled: Boolean, onFocus: () -> Unit = {}, onClick: () -> Unit): Modifier =
    frame(onFocus).semantics { if (!enabled) disabled() }.clickable { if (enabled) onClick() }

/** Moves the remote's focus to the screen's first focusable element once it shows. */
@Composable
internal fun FirstFocus() {
    val focus = LocalFocusManager.current
    // LaunchedEffect(Unit) runs once each time the caller enters composition, so focus is placed
    // when a screen appears and not on every recomposition.
    LaunchedEffect(Unit) { focus.moveFocus(FocusDirection.Next) }
}

/**
 * Gold while enabled and grey otherwise. A disabled button can still be focused, because tvClick
 * only marks it disabled in semantics and ignores the click.
 */
@Composable
internal fun TvButton(text: String, enabled: Boolean, onClick: () -> Unit) = Text(
    text, Modifier.tvClick(enabled, onClick = onClick).background(if (enabled) Gold else Color.Gray, RoundedCornerShape(8.dp))
        .padding(horizontal = 18.dp, vertical = 10.dp),
    color = Color.Black, fontWeight = FontWeight.Bold,
)

/**
 * A card on the table. It is dimmed to 45% when locked, and it gets a 4 dp gold border when
 * selected and a thin black one otherwise. Focusing it calls onFocus, which GameScreen uses to set
 * the side panel hint.
 */
@Composable
internal fun FocusableCard(
    card: Card, width: Dp, selected: Boolean, locked: Boolean, enabled: Boolean,
    onFocus: () -> Unit, onClick: () -> Unit, modifier: Modifier = Modifier,
) = CardFace(
    card, width,
    modifier.alpha(if (locked) 0.45f else 1f).border(if (selected) 4.dp else 0.5.dp, if (selected) Gold else Color.Black)
        .tvClick(enabled, onFocus, onClick),
)

/** The card's art, or a plain placeholder with its name and flavour while there is none. */
@Composable
private fun CardFace(card: Card, width: Dp, modifier: Modifier = Modifier) {
    // Keyed by asset, so a different card reads the shared cache again instead of keeping the old
    // picture.
    var image by remember(card.asset) { mutableStateOf(imageCache[card.asset]) }
    // Loads off the main thread only when the cache had nothing; the placeholder column shows
    // until the result is set here.
    LaunchedEffect(card.asset) { if (image == null) image = withContext(Dispatchers.IO) { loadImage(card.asset) } }
    // Height is 1.4 times the width; for example, 64 dp wide gives 89.6 dp high.
    Box(modifier.size(width, width * 1.4f).background(Color(0xFFF3E2C0)), Alignment.Center) {
        image?.let { Image(it, Texts.cardName(card.kind), Modifier.fillMaxSize()) }
            ?: Column(Modifier.padding(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(Texts.cardName(card.kind), color = Color.Black, fontSize = 10.sp, lineHeight = 11.sp)
                Text(Texts.flavor(card.flavor), color = Color.DarkGray, fontSize = 9.sp)
            }
    }
}

/** Name, role, scoring and effect of a card kind, for the side panel. */
@Composable
internal fun EffectCard(kind: String) = Column(Modifier.padding(bottom = 8.dp)) {
    Text(Texts.cardName(kind), color = Gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Texts.roles[kind]?.let {
        Text(it.role, color = Cream, fontWeight = FontWeight.Bold)
        Text("Wertung: ${it.scoring}", color = Cream, fontSize = 13.sp)
        Text(it.effect, color = Cream, fontSize = 13.sp)
    }
}

@Composable
internal fun PanelHint(text: String) = Text(text, color = Cream, fontSize = 13.sp, fontStyle = FontStyle.Italic)

@Composable
private fun Label(text: String, size: Int = 13, color: Color = Cream) = Text(text, color = color, fontSize = size.sp)

/** The game table: other players, pantry and piles, own hand, the legal moves, and the side panel. */
@Composable
internal fun GameScreen(view: View, busy: Boolean, error: String?, onAction: (String, JSONObject) -> Unit) {
    // The last card that gained focus, shown in the side panel; it is not reset by new revisions.
    var hint by remember { mutableStateOf<Card?>(null) }
    // The drawn card chosen to keep. It is keyed by revision, so every new server state clears the
    // choice.
    var keep by remember(view.revision) { mutableStateOf<Int?>(null) }
    // Maps a card id to its last place name and its bounds in root coordinates. It is only read
    // and written in layout callbacks and never cleared, so it still remembers cards that have
    // left the screen.
    val spots = remember { HashMap<Int, Pair<String, Rect>>() }
    // A one-slot holder for the pantry's bounds, so the layout callback can update it without the
    // change being tracked as state.
    val pantry = remember { arrayOf(Rect.Zero) }
    // Cards in flight. Because this is a state list, adding an entry composes a FlyingCard and
    // removing it ends that FlyingCard.
    val flights = remember { mutableStateListOf<Flight>() }
    // Where each shown card is; a card that shows up in another place than before flies there.
    fun Modifier.spot(place: String, card: Card) = onGloballyPositioned { c ->
        val r = c.boundsInRoot()
        // put returns the previous entry, which tells whether and where the card was seen before.
        val old = spots.put(card.id, place to r)
        // A card seen for the first time starts from the pantry only when it lands in your hand or
        // the draw row. A known card starts from its old bounds only when its place name changed.
        // For example, card 13 stored as pile1 and now measured as hand flies from the pile's rect
        // to the hand's rect; measured again in the same place, it does not fly.
        val from = if (old == null) pantry[0].takeIf { place == "hand" || place == "draw" } else old.second.takeIf { old.first != place }
        // Rect.Zero means the pantry has not been measured yet, so no flight starts from the
        // screen corner.
        if (from != null && from != Rect.Zero) flights += Flight(System.nanoTime(), card, from, r)
    }
    // A scrolling row of cards for one place. choosable decides whether a card can be clicked and,
    // in the draw row, also whether it is dimmed.
    @Composable
    fun Cards(cards: List<Card>, place: String, width: Dp, choosable: (Card) -> Boolean = { false }, onClick: (Card) -> Unit = {}) =
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
            cards.forEach { card ->
                FocusableCard(card, width, keep == card.id, place == "draw" && !choosable(card), !busy && choosable(card),
                    { hint = card }, { onClick(card) }, Modifier.spot(place, card))
            }
        }
    // Can be null if the view has no player for this seat; the code below falls back to empty text
    // and lists.
    val me = view.player(view.you)
    // Picks the one move a pile click sends, in this priority order. keep_card counts only once a
    // drawn card is chosen, so in choose_draw the piles stay disabled until the player picks which
    // card to keep.
    val pileMove = listOf("kroko_pile", "keep_card", "take_discard").firstNotNullOfOrNull { type ->
        view.action(type)?.takeIf { type != "keep_card" || keep != null }
    }

    Row(Modifier.fillMaxSize()) {
        // The table column; weight(1f) gives it all the width the fixed 260 dp side panel leaves.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp), Arrangement.spacedBy(8.dp)) {
            val coach = Texts.coach(view)
            Label("Runde ${view.round} · Ziel ${view.target} Punkte", 14)
            Label(coach.title, 22, Gold)
            if (coach.body.isNotEmpty()) Label(coach.body, 15)
            // Winner seats are turned into names; a seat without a player shows as "Platz"
            // followed by its number.
            if (view.phase == "match_end") Label(
                "Gewonnen: " + view.winners.joinToString { view.player(it)?.name ?: "Platz $it" } + " · Ziel: ${view.target} Punkte", 18, Gold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each other seat gets a panel. The panel can be clicked only when the steal
                // action lists that seat among its targets, and its name turns gold then.
                view.players.filter { it.seat != view.you }.forEach { p ->
                    val steal = view.action("steal")?.takeIf { p.seat in it.targets }
                    Column(
                        Modifier.tvClick(steal != null && !busy) { onAction("steal", JSONObject().put("target", p.seat)) }
                            .background(if (view.turn == p.seat) Color(0x55FFC93C) else Panel, RoundedCornerShape(8.dp)).padding(8.dp),
                    ) {
                        Label((if (view.turn == p.seat) "▶ " else "") + p.name + if (p.online) "" else " (offline)", 15, if (steal != null) Gold else Cream)
                        Label(playerLine(p) + " · Hand ${p.handCount}")
                        Cards(p.played, "played${p.seat}", 34.dp)
                        // Another player's hand is shown face up only once the view marks it
                        // revealed.
                        if (p.revealed) Cards(p.hand, "hand${p.seat}", 34.dp)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Bottom) {
                val draw = view.action("draw_pantry")
                // Stores the pantry's bounds for spot, as the starting point for newly drawn
                // cards.
                Column(Modifier.onGloballyPositioned { pantry[0] = it.boundsInRoot() }) {
                    Label("Speisekammer")
                    Spot("${view.deckCount} Karten", draw != null && !busy) { onAction("draw_pantry", JSONObject()) }
                }
                // At least two discard piles are always drawn, even if the view sends fewer tops;
                // a pile with no top shows as an empty spot.
                for (i in 0 until maxOf(2, view.discardTops.size)) {
                    val top = view.discardTops.getOrNull(i)
                    // A pile can be clicked only if the chosen pile move lists its index.
                    val can = pileMove != null && i in pileMove.piles && !busy
                    // This runs only through enabled elements, and enabled requires pileMove to be
                    // non-null, so the !! holds. For keep_card it also sends the kept card's id.
                    val pick = {
                        val payload = JSONObject().put("pile", i)
                        if (pileMove?.type == "keep_card") payload.put("cardId", keep)
                        onAction(pileMove!!.type, payload)
                    }
                    Column {
                        Label("Ablage ${i + 1} (${view.discardCounts.getOrElse(i) { 0 }})")
                        if (top == null) Spot("leer", can, pick)
                        else FocusableCard(top, 64.dp, false, pileMove != null && !can, can, { hint = top }, pick, Modifier.spot("pile$i", top))
                    }
                }
                // Cards waiting for a keep choice. Only ids that the keep_card action lists are
                // enabled, and the others are dimmed. Clicking one only records keep locally; the
                // pile click then sends it.
                if (view.pendingDraw.isNotEmpty()) Column {
                    Label("Gezogen — eine behalten")
                    val cards = view.action("keep_card")?.cards.orEmpty()
                    Cards(view.pendingDraw, "draw", 64.dp, { it.id in cards }) { keep = it.id }
                }
            }
            Label("Du: " + (me?.let { playerLine(it) } ?: ""), 15, Gold)
            Cards(me?.hand.orEmpty(), "hand", 64.dp)
            // me!! is reached only when played is non-empty, which needs me to be non-null.
            if (me?.played.orEmpty().isNotEmpty()) Cards(me!!.played, "played${view.you}", 44.dp)
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(10.dp)) {
                // One button per duo the server allows. Each id is named from your own hand, and
                // an id not in the hand falls back to "#id".
                view.action("play_duo")?.duos?.forEach { duo ->
                    val names = duo.map { id -> me?.hand?.firstOrNull { it.id == id }?.let { Texts.cardName(it.kind) } ?: "#$id" }
                    TvButton("Duo: " + names.joinToString(" + "), !busy) { onAction("play_duo", JSONObject().put("cardIds", JSONArray(duo))) }
                }
                view.action("call")?.calls?.forEach { c -> TvButton(callWords[c] ?: c, !busy) { onAction("call", JSONObject().put("call", c)) } }
                // Buttons appear only for actions present in the view and are disabled while a
                // request is busy.
                if (view.action("end_turn") != null) TvButton("Zug beenden", !busy) { onAction("end_turn", JSONObject()) }
                if (view.action("next_round") != null) TvButton("Nächste Runde", !busy) { onAction("next_round", JSONObject()) }
            }
            if (error != null) Label(error, 15, ErrorRed)
        }
        Column(Modifier.width(260.dp).fillMaxHeight().background(Panel).padding(12.dp)) {
            when (view.phase) {
                "kroko_pile" -> SidePanel.krokoPile(this)
                "kroko_card" -> {
                    PanelHint("Nimm dir eine Karte aus dem Stapel.")
                    hint?.let { EffectCard(it.kind) }
                    // Typed as List<Any?> for the lazy-list helpers. Each item is keyed by its
                    // card id, and NullContentType gives every item a null content type.
                    val items: List<Any?> = view.inspectedPile
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(items.size, ItemKeyLookup({ (it as Card).id }, items), ItemTypeLookup(NullContentType, items),
                            sidePanelItem(items, busy, { hint = it }, onAction))
                    }
                }
                else -> hint?.let { card ->
                    EffectCard(card.kind)
                    PanelHint("Geschmack: ${Texts.flavor(card.flavor)}")
                } ?: PanelHint("Wähle eine Karte, um sie hier erklärt zu bekommen.")
            }
        }
    }
    // Placed after the layout so that focus moves into the table once it has been composed.
    FirstFocus()
    // Drawn last, so flying cards sit above the table. key(f.id) keeps each flight's own animation
    // state when other flights are removed from the list.
    flights.forEach { f -> key(f.id) { FlyingCard(f) { flights.remove(f) } } }
}

/**
 * Shows score and round score, and card points only when the view supplies them.
 */
private fun playerLine(p: Player) =
    "Punkte ${p.score} · Runde ${p.roundScore}" + (p.cardPoints?.let { " · Kartenpunkte $it" } ?: "")

/** A plain card-sized place on the table (the pantry, an empty pile). */
@Composable
private fun Spot(text: String, enabled: Boolean, onClick: () -> Unit) = Box(
    Modifier.tvClick(enabled, onClick = onClick).size(64.dp, 90.dp).background(Panel, RoundedCornerShape(6.dp))
        .border(1.dp, if (enabled) Gold else Cream, RoundedCornerShape(6.dp)),
    Alignment.Center,
) { Label(text) }

@Composable
private fun FlyingCard(f: Flight, done: () -> Unit) {
    // Runs from 0 to 1 over 450 ms; done then removes the flight from GameScreen's list, which
    // ends this composable.
    val t = remember { Animatable(0f) }
    LaunchedEffect(f.id) { t.animateTo(1f, tween(450)); done() }
    // Interpolates the top-left corner linearly in pixels; at t = 0.5, a move from x 100 to x 300
    // gives 200.
    val x = f.from.left + (f.to.left - f.from.left) * t.value
    val y = f.from.top + (f.to.top - f.from.top) * t.value
    // The width is taken from the target rect and converted from pixels to dp, so the card flies
    // at its final size.
    CardFace(f.card, with(LocalDensity.current) { f.to.width.toDp() }, Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) })
}
