/*
 * Supplies the German display text for a card game's TV screen. It holds card role descriptions
 * keyed by card kind, flavor and card-name lookups that fall back to the raw key, and the rule
 * pages as pairs of a title and its paragraphs. It also has a coach function that turns the
 * current View into a short title and body. The roles and names maps use the same kind keys, such
 * as "duo-kroko", so a new card kind must be added to both. coach reads only the View it is given
 * and checks the phase before it checks whose turn it is.
 */
package de.zenlavia.pancakebandits.tv

/**
 * Designtexte als deutsche Quelle: Kartenbeschreibungen, Regelseiten und Coach-Zeilen.
 */
object Texts {
    /**
     * Three display strings per card kind: a category label, a scoring summary and an effect text;
     * nothing here parses or computes from them.
     */
    data class Role(val role: String, val scoring: String, val effect: String)

    /**
     * All 14 keys match the names map. A kind missing here gives null on lookup, because this map
     * has no fallback like cardName.
     */
    val roles: Map<String, Role> = mapOf(
        "duo-kroko" to Role("Duo", "1 Punkt je Paar — auch ungespielt auf der Hand",
            "Zwei davon ausspielen: Du siehst einen kompletten Ablagestapel durch und nimmst dir eine beliebige Karte daraus. Niemand erfährt, welche."),
        "duo-leo" to Role("Duo", "1 Punkt je Paar — auch ungespielt auf der Hand",
            "Zwei davon ausspielen: Du machst sofort einen weiteren vollständigen Zug."),
        "duo-bruno" to Role("Duo", "1 Punkt je Paar — auch ungespielt auf der Hand",
            "Zwei davon ausspielen: Du nimmst die oberste Karte der Speisekammer auf die Hand."),
        "duo-fox" to Role("Duo mit Elster", "1 Punkt je Paar — auch ungespielt auf der Hand",
            "Fuchs + Elster ausspielen: Du stiehlst einer anderen Person eine zufällige Handkarte."),
        "duo-magpie" to Role("Duo mit Fuchs", "1 Punkt je Paar — auch ungespielt auf der Hand",
            "Fuchs + Elster ausspielen: Du stiehlst einer anderen Person eine zufällige Handkarte."),
        "collector-pancakes" to Role("Sammelkarte", "1→0 · 2→2 · 3→4 · 4→6 · 5→8 · 6→10",
            "Je mehr du davon sammelst, desto steiler steigt der Wert."),
        "collector-honey" to Role("Sammelkarte", "1→0 · 2→3 · 3→6 · 4→9 · 5→12",
            "Je mehr du davon sammelst, desto steiler steigt der Wert."),
        "collector-jam" to Role("Sammelkarte", "1→1 · 2→3 · 3→5", "Zählt schon ab der ersten Karte."),
        "collector-butter" to Role("Sammelkarte", "1→0 · 2→5", "Erst das Paar ist etwas wert."),
        "bonus-escape-plan" to Role("Bonuskarte", "1 Punkt je Leo Löwenherz",
            "Vervielfacht fremde Karten und zählt selbst nicht als solche."),
        "bonus-pantry" to Role("Bonuskarte", "1 Punkt je Bruno Bär",
            "Vervielfacht fremde Karten und zählt selbst nicht als solche."),
        "bonus-table" to Role("Bonuskarte", "2 Punkte je Marmeladenglas",
            "Vervielfacht fremde Karten und zählt selbst nicht als solche."),
        "bonus-baker" to Role("Bonuskarte", "3 Punkte je Goldene Butter",
            "Vervielfacht fremde Karten und zählt selbst nicht als solche."),
        "special-recipe" to Role("Spezialkarte",
            "Punkte = Anzahl Karten deiner häufigsten noch ungenutzten Geschmacksrichtung",
            "Wer alle vier besitzt und aufdeckt, gewinnt die Partie sofort — unabhängig vom Punktestand."),
    )

    /**
     * Maps flavor keys to their German names; flavor reads this map.
     */
    val flavorNames: Map<String, String> = mapOf(
        "blueberry" to "Blaubeere", "mint" to "Minze", "cocoa" to "Kakao", "honey" to "Honig",
        "pistachio" to "Pistazie", "vanilla" to "Vanille", "cherry" to "Kirsche",
        "sesame" to "Sesam", "cinnamon" to "Zimt", "strawberry" to "Erdbeere", "apple" to "Bratapfel",
    )

    /**
     * An unknown key is returned unchanged, so flavor("banana") yields "banana" rather than null.
     */
    fun flavor(key: String) = flavorNames[key] ?: key

    /**
     * Kept private so that callers go through cardName and always get its fallback.
     */
    private val names = mapOf(
        "duo-kroko" to "Professor Kroko", "duo-leo" to "Leo Löwenherz", "duo-bruno" to "Bruno Bär",
        "duo-fox" to "Fuchs", "duo-magpie" to "Elster",
        "collector-pancakes" to "Pfannkuchenturm", "collector-honey" to "Honigtopf",
        "collector-jam" to "Marmeladenglas", "collector-butter" to "Goldene Butter",
        "bonus-escape-plan" to "Leos Fluchtplan", "bonus-pantry" to "Brunos Vorratskammer",
        "bonus-table" to "Frühstückstisch", "bonus-baker" to "Bäckermeister",
        "special-recipe" to "Goldene Rezeptseite",
    )

    /**
     * Same fallback as flavor: an unlisted kind is shown as its raw key.
     */
    fun cardName(kind: String) = names[kind] ?: kind

    /** Regel-Seiten der Anleitung (Titel, Absätze). */
    val rules: List<Pair<String, List<String>>> = listOf(
        "Worum es geht" to listOf(
            "Ihr sammelt über mehrere Runden Karten und damit Punkte. Wer zuerst die Zielpunktzahl erreicht, gewinnt die Partie: 40 Punkte zu zweit, 35 zu dritt, 30 zu viert.",
            "Der Clou: Eine Runde endet erst, wenn jemand sie beendet. Wer zu früh abbricht, verschenkt Punkte. Wer zu lange sammelt, sieht jemand anderen abbrechen — oder die Speisekammer leerlaufen, dann zählt die ganze Runde nicht.",
        ),
        "Dein Zug, Schritt 1: eine Karte nehmen" to listOf(
            "Du musst genau eine der beiden Möglichkeiten wählen.",
            "Entweder du ziehst zwei Karten aus der verdeckten Speisekammer, behältst eine davon und legst die andere offen auf einen der beiden Ablagestapel. Ist ein Stapel leer, muss die Karte dorthin.",
            "Oder du nimmst die oberste Karte eines Ablagestapels auf die Hand.",
        ),
        "Schritt 2: Duos ausspielen" to listOf(
            "Du darfst beliebig viele passende Kartenpaare offen vor dir ablegen. Ihr Effekt greift sofort.",
            "Wichtig: Ein Duo ist immer einen Punkt wert — egal ob es noch auf deiner Hand liegt oder schon ausgespielt ist. Ausspielen lohnt sich also nur wegen des Effekts.",
        ),
        "Schritt 3: ansagen oder weitergeben" to listOf(
            "Hast du am Ende deines Zuges mindestens sieben Kartenpunkte, darfst du die Runde beenden. Du musst aber nicht.",
            "„Beute sichern“: Die Runde endet sofort. Alle bekommen ihre normalen Kartenpunkte, einen Geschmacksbonus gibt es nicht.",
            "„Noch einen Pfannkuchen“: Alle anderen bekommen einen letzten Zug. Hast du danach mindestens so viele Kartenpunkte wie jede andere Person, bekommst du Kartenpunkte plus Geschmacksbonus und alle anderen nur ihren Bonus. Sonst bekommst du nur deinen Bonus und alle anderen ihre vollen Punkte.",
        ),
        "Wertung" to listOf(
            "Gewertet werden immer alle deine Karten — die auf der Hand und die offen ausgespielten.",
            "Eine Bonuskarte zählt nie selbst als das Motiv, das sie vervielfacht.",
            "Jede Goldene Rezeptseite bringt so viele Punkte, wie du Karten deiner häufigsten Geschmacksrichtung besitzt. Dieselbe Geschmacksrichtung zählt dabei nur einmal.",
        ),
    )

    /** Coach-Zeile aus Titel und Text. */
    data class Coach(val title: String, val body: String)

    /** Coach-Zeile für die aktuelle Spielsituation aus Sicht der eigenen Person. */
    fun coach(view: View): Coach {
        // Computed before the phase checks, but the two end phases below return without using it.
        val myTurn = view.turn == view.you
        // player returns a nullable result, so an unknown id gives a null me, and points then
        // falls back to 0.
        val me = view.player(view.you)
        val points = me?.cardPoints ?: 0
        // The end phases are checked before the turn, so every player sees the same end screen
        // whoever is on turn; match_end takes priority over round_end.
        if (view.phase == "match_end") return Coach("Partie beendet", "")
        // roundVoid picks the body: a void round reports the empty pantry instead of the open
        // hands.
        if (view.phase == "round_end") return Coach(
            "Runde gewertet",
            if (view.roundVoid) "Speisekammer leer — keine Punkte." else "Alle Hände liegen offen.",
        )
        // For another player's turn, the name falls back to "Jemand". The body is empty unless
        // call is "last_chance".
        if (!myTurn) {
            val who = view.player(view.turn)?.name ?: "Jemand"
            return Coach(
                "$who ist am Zug",
                if (view.call == "last_chance") "Letzte Chance: noch ein Zug für alle anderen." else "",
            )
        }
        // Dispatch for your own turn. A phase not listed here falls through to the empty Coach at
        // the end.
        when (view.phase) {
            "choose_draw" -> return Coach("Eine behalten", "Die andere legst du offen ab.")
            "actions" -> {
                // A pending extra turn is checked first, so it overrides every point-based message
                // in this phase.
                if (view.extraTurns > 0) return Coach("Extrazug wartet", "Zug beenden — danach ziehst du noch einmal.")
                // Applies only when end_turn is the sole legal action. With a second action, such
                // as a playable duo, the checks go on below.
                if (view.legal.size == 1 && view.legal[0].type == "end_turn")
                    return Coach("Nichts mehr zu tun", "$points von 7 Punkten — der Zug endet gleich.")
                // The threshold 7 matches the rule text for calling a round. With 9 points this
                // gives "9 Punkte — Ansage möglich"; with 5 points the next line gives "5 von 7
                // Punkten bis zur Ansage".
                if (points >= 7) return Coach("$points Punkte — Ansage möglich", "Duos ausspielen, ansagen oder weiterspielen.")
                return Coach("Duos ausspielen oder Zug beenden", "$points von 7 Punkten bis zur Ansage.")
            }
            "draw" -> {
                // Uses the boolean extraTurn, which is separate from the extraTurns count checked
                // in the actions phase.
                if (view.extraTurn) return Coach("Du bist noch einmal dran", "Leo schenkt dir einen weiteren Zug.")
                return Coach("Nimm eine Karte", "Zwei aus der Speisekammer oder die oberste einer Ablage.")
            }
            "steal_target" -> return Coach("Fuchs & Elster", "Wem stiehlst du eine zufällige Karte?")
            "kroko_card" -> return Coach("Such dir eine Karte aus", "Nur du siehst diesen Stapel.")
            "kroko_pile" -> return Coach("Professor Kroko", "Welchen Ablagestapel siehst du durch?")
        }
        // Reached for any unhandled phase on your own turn; both strings are empty.
        return Coach("", "")
    }
}
