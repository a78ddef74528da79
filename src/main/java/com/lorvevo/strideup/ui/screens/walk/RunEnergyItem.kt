/*
 * Renders one card in a lazy list that shows the walk's energy, the estimated reward, the steps
 * still earnable and any active boosts. Fixed figures come in through the constructor, and three
 * Compose State holders are read inside invoke while it composes. Because of those reads, the card
 * recomposes when energy, boost status or session state change. The constructor values stay as
 * they were captured.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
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
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.domain.SessionReward
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.components.EnergyMeter
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

/**
 * maxEnergy, earnableSteps and estimate are plain values, so showing new figures needs a new
 * instance. The State holders are only read during composition, which lets their updates reach the
 * card without rebuilding it.
 */
internal class RunEnergyItem(
    private val maxEnergy: Double,
    private val earnableSteps: Int,
    private val estimate: SessionReward,
    private val energy: State<Double>,
    private val xpBoosted: State<Boolean>,
    private val session: State<WalkSessionState>,
) {

    /**
     * This is an extension on LazyItemScope, so it can only be called with that scope as receiver,
     * such as inside a LazyColumn item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        GlowCard(contentPadding = PaddingValues(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Bolt,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = volt,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.home_energy),
                        color = snow,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // format uses the default locale. For example, points of 3.456 gives "+3.46 SUP",
                // and some locales print a comma as the decimal separator.
                Text(
                    text = "+%.2f SUP".format(estimate.points),
                    color = volt,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Reading energy.value here ties the meter to each energy update, and it is paired
            // with the fixed maxEnergy.
            EnergyMeter(energy = energy.value, maxEnergy = maxEnergy)
            // "%,d" adds locale grouping before the number fills the run_earnable placeholder. For
            // example, 12500 becomes "12,500" in English locales.
            Text(
                text = stringResource(R.string.run_earnable, "%,d".format(earnableSteps)),
                color = slate,
                style = MaterialTheme.typography.bodySmall,
            )
            // The boost line shows only while xpBoosted holds true, and it disappears on the next
            // recomposition after the flag clears.
            if (xpBoosted.value) {
                Text(
                    text = stringResource(R.string.run_boost_active),
                    color = volt,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Crew bonus is only shown when walking with at least one other member
            if (session.value.partySize > 1) {
                // The percentage passed to crew_boost comes from RewardEconomy.partyBonusPercent
                // for the current party size.
                Text(
                    text = stringResource(
                        R.string.crew_boost,
                        (RewardEconomy.partyBonusPercent(session.value.partySize)),
                    ),
                    color = volt,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
