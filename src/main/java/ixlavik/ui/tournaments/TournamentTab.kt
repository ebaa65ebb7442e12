/*
 * Shows the tournament's compositions panel on the left and the chosen composition on the right.
 * The panel reports the shown composition through a callback and can move focus to the right
 * column through a second callback. A checkbox switches the tournament's rules on as the active
 * rules, or clears them.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.ui.IxlavikTheme

/**
 * The Tournament tab: the compositions panel beside the shown composition, and whether the
 * tournament's rules are the active rules.
 */
@Composable
fun TournamentTab() {
    val tournaments = IxlavikContext.tournaments
    val tournament = tournaments.tournament
    // Set only by the compositions panel's selection callback.
    var shownComposition by remember { mutableStateOf<Composition?>(null) }
    // The panel's second callback requests focus here. It works only because the column below has
    // focusRequester followed by focusable.
    val compositionFocusRequester = remember { FocusRequester() }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(280.dp).fillMaxHeight()) {
            CompositionsPanel(tournament, { shownComposition = it }, { compositionFocusRequester.requestFocus() })
        }
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .focusRequester(compositionFocusRequester)
                .focusable()
                .verticalScroll(rememberScrollState())
                .padding(IxlavikTheme.spacing.medium)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check reflects whether any active rules are set. Checking it installs this
                // tournament's rules, and unchecking sets the active rules to null.
                Checkbox(
                    checked = tournaments.activeRules != null,
                    onCheckedChange = { tournaments.activeRules = if (it) tournament.rules else null },
                )
                Text("Apply the tournament's rules")
            }
            // A composition that is no longer in the tournament, for example after removal, is not
            // shown even though shownComposition still holds it.
            shownComposition?.takeIf { it in tournament.compositions }?.let { CompositionView(it) }
        }
    }
}

/**
 * Lists each ship of a composition as a line of text, then shows its note when that note is not
 * blank.
 */
@Composable
private fun CompositionView(composition: Composition) {
    val eveData = IxlavikContext.eveData
    Text(composition.name, Modifier.padding(vertical = IxlavikTheme.spacing.medium), style = IxlavikTheme.textStyles.mediumHeading)
    // Empty slots are dropped, so "No ships" appears when every slot is null as well as when the
    // list is empty.
    val ships = composition.ships.filterNotNull()
    if (ships.isEmpty())
        Text("No ships")
    for (ship in ships) {
        // Falls back to "No fit" both when the ship has no fit id and when that id no longer
        // matches a stored fit.
        val fitName = ship.fitId?.let { IxlavikContext.fits.handleById(it)?.storedFit?.name } ?: "No fit"
        val state = if (ship.active) "" else " (inactive)"
        // An unknown type id shows "Unknown ship". A ship with fit F that is inactive reads as its
        // type name followed by ": F (inactive)".
        Text("${eveData.shipTypeOrNull(ship.shipTypeId)?.name ?: "Unknown ship"}: $fitName$state")
    }
    if (composition.note.isNotBlank()) {
        Text("Note", Modifier.padding(top = IxlavikTheme.spacing.medium), style = IxlavikTheme.textStyles.caption)
        Text(composition.note)
    }
}
