/*
 * Renders one lazy-list entry for a party lobby from a State of PartyState, and picks its content
 * by phase. Taps are passed to PartyLobbyViewModel. While waiting, they toggle ready or start the
 * party. Once finished, they dismiss the result and then fire the onBack callback. The boost
 * percent appears only in the finished summary.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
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
import com.lorvevo.strideup.data.repo.PartyPhase
import com.lorvevo.strideup.data.repo.PartyState
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

/**
 * Body of the party lobby list item: the running card, the result card, or
 * the ready/start controls, depending on the party phase.
 */
internal class PartyLobbyItem(
    private val party: State<PartyState>,
    private val viewModel: PartyLobbyViewModel,
    private val onBack: () -> Unit,
    private val boostPercent: Int,
) {
    /**
     * Declared as an extension on LazyItemScope so the holder can be called like a composable
     * inside an items block. Reading party.value here makes phase changes recompose this item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val s = party.value
        Spacer(Modifier.height(4.dp))
            // Every phase other than RUNNING and FINISHED falls through to the ready/start
            // controls.
            when (s.phase) {
                PartyPhase.RUNNING -> GlowCard(contentPadding = PaddingValues(18.dp), spacing = 10.dp, glow = true) {
                    // Receives the State itself rather than the snapshot, so the card reads the
                    // current value on its own.
                    RunningLobbyCard(party)
                }
                PartyPhase.FINISHED -> GlowCard(contentPadding = PaddingValues(20.dp), spacing = 12.dp, glow = true) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.crew_result_title), color = snow, style = MaterialTheme.typography.titleMedium)
                        // With resultPoints 3.456 this shows "+3.46 SUP". The format uses the
                        // default locale, so the decimal separator may differ.
                        Text("+%.2f SUP".format(party.value.resultPoints), color = volt, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp)
                        // Steps are grouped by locale, so 12345 becomes "12,345" in English.
                        Text(stringResource(R.string.crew_result_body, "%,d".format(party.value.resultSteps), boostPercent), color = silver, style = MaterialTheme.typography.bodySmall)
                    }
                    // The result is dismissed before onBack leaves the screen.
                    GhostButton(stringResource(R.string.common_ok), { viewModel.dismissResult(); onBack() }, Modifier.fillMaxWidth())
                }
                else -> Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    // Start appears above the ready toggle only when allReady is true. The toggle
                    // stays visible either way.
                    if (s.allReady) VoltButton(stringResource(R.string.party_start), { viewModel.startParty() }, Modifier.fillMaxWidth())
                    if (s.myReady) GhostButton(stringResource(R.string.crew_ready_cancel), { viewModel.setReady(false) }, Modifier.fillMaxWidth(), color = silver)
                    else VoltButton(stringResource(R.string.crew_ready), { viewModel.setReady(true) }, Modifier.fillMaxWidth())
                    // The literal 100 is passed as the string's format argument.
                    Text(stringResource(R.string.party_gps_rule, 100), color = slate, style = MaterialTheme.typography.bodySmall)
                }
            }
    }
}
