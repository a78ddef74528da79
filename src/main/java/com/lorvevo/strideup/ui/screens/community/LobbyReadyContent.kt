/*
 * Shows the party's readiness as a row of two labels above a progress bar. The row holds a status
 * message and a ready-count text. Both switch to the volt colour once everyone is ready. The bar
 * fills in proportion to how many members are ready. Every value is read from the shared party
 * State during composition, so any change to the counts or the ready flag redraws the whole block.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.PartyState
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

class LobbyReadyContent(
    private val party: State<PartyState>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // allReady is read once, so the message and both colours always come from the same
            // value.
            val allReady = party.value.allReady
            Text(
                if (allReady) {
                    stringResource(R.string.crew_all_ready)
                } else {
                    stringResource(R.string.crew_waiting)
                },
                color = if (allReady) volt else snow,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                stringResource(R.string.crew_ready_count, party.value.readyCount, party.value.partySize),
                color = if (allReady) volt else silver,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
        }
        BarMeter(
            if (party.value.partySize > 0) party.value.readyCount.toFloat() / party.value.partySize else 0f,
            height = 7.dp
        )
    }
}
