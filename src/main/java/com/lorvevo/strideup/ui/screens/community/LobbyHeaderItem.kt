/*
 * Renders the top row of the party lobby list: a back button, a column with a lobby label and the
 * crew name, and a hex badge showing the party size. The class is itself a composable function of
 * LazyItemScope, so an instance can be handed straight to a lazy list as item content. It reads
 * the shared party State while composing, so changes to the crew name or size recompose the row.
 * Pressing back goes through the view model's leaveLobby and then the caller's onBack.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.PartyState
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.components.HexBadge
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

class LobbyHeaderItem(
    private val model: PartyLobbyViewModel,
    private val onBack: () -> Unit,
    private val party: State<PartyState>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The click lambda captures the model and onBack given at construction, so the same
            // instance keeps the same behaviour on every recomposition.
            DarkIconButton(
                Icons.AutoMirrored.Filled.ArrowBack,
                stringResource(R.string.cd_back),
                {
                    // Leave the lobby before navigating back.
                    model.leaveLobby()
                    onBack()
                }
            )
            // The weight of 1f gives this column all the width left after the button and badge,
            // which pushes the badge to the far edge.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.crew_lobby),
                    color = volt,
                    style = MaterialTheme.typography.bodySmall
                )
                // Reading party.value here subscribes the row to the State, so a new crewName
                // triggers recomposition.
                Text(
                    party.value.crewName,
                    color = snow,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.5).sp
                )
            }
            // The size is shown as plain decimal text, so a party of 4 shows "4".
            HexBadge("${party.value.partySize}", size = 36.dp)
        }
    }
}
