/*
 * Renders one sneaker's card in a lazy list: an equip button when the sneaker is not equipped,
 * then either upgrade progress against the balance or a max-level label. Reading
 * balanceState.value during composition makes the text, bar and button update as the balance
 * changes, and clicks pass only the sneaker id to the view model.
 */
package com.lorvevo.strideup.ui.screens.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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

import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Sneaker
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.volt

@Composable
fun LazyItemScope.SneakerGlowItem(
    sneaker: Sneaker,
    viewModel: ItemsViewModel,
    balanceState: State<Double>
) {
    GlowCard(contentPadding = PaddingValues(18.dp), spacing = 12.dp) {
        // An equipped sneaker gets no button here, only the upgrade or max-level section.
        if (!sneaker.equipped) {
            VoltButton(
                text = stringResource(R.string.items_equip),
                onClick = { viewModel.equip(sneaker.id) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        if (sneaker.canUpgrade) {
            // Read once so the label, bar and button all measure against the same cost.
            val cost = sneaker.upgradeCost
            // The balance is capped at the cost, so a balance of 1,500 against a cost of 1,000
            // reads "1,000 / 1,000 SUP" and turns volt.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.items_next_level), style = MaterialTheme.typography.bodySmall, color = silver)
                Text(
                    "%,.0f / %,.0f SUP".format(balanceState.value.coerceAtMost(cost), cost),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    color = if (balanceState.value >= cost) volt else slate
                )
            }

            // This is the share of the cost already held, clamped to 0..1. For example, 250
            // against 1,000 fills a quarter, and any surplus shows a full bar.
            BarMeter(progress = (balanceState.value / cost).coerceIn(0.0, 1.0).toFloat(), height = 7.dp)

            // Uses the same balance >= cost test as the label colour, so the button and the colour
            // change together.
            GhostButton(
                text = stringResource(R.string.items_upgrade_cost, "%,.0f".format(cost)),
                onClick = { viewModel.upgrade(sneaker.id) },
                modifier = Modifier.fillMaxWidth(),
                enabled = balanceState.value >= cost
            )
        } else {
            // When canUpgrade is false, the card shows only the max-level label instead of
            // progress and cost.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.items_max_level), style = MaterialTheme.typography.titleSmall, color = volt)
            }
        }
    }
}
