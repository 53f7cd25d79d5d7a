/*
 * Holds the side panel content for the kroko_pile phase: the duo-kroko card's explanation,
 * followed by a hint to choose the pile on the table.
 */
package de.zenlavia.pancakebandits.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object SidePanel {
    /**
     * Shows the duo-kroko card first, then the hint asking which discard pile to pick on the
     * table.
     */
    internal val krokoPile: @Composable (ColumnScope.() -> Unit) = {
        EffectCard("duo-kroko")
        PanelHint("Welchen Ablagestapel siehst du durch? Wähle ihn auf dem Tisch.")
    }
}
