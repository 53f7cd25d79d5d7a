package de.zenlavia.pancakebandits.tv

import androidx.compose.ui.geometry.Rect

/** A card moving from one spot on the tabletop to another. */
internal data class Flight(
    val id: Long,
    val card: Card,
    val from: Rect,                 // where the card starts
    val to: Rect,                   // where the card lands
)
