/*
 * Renders one sneaker's upgrade card inside a lazy list item, reading the player's balance from a
 * Compose State so the card recomposes whenever that balance changes. The card shows either a
 * max-level notice or, while the sneaker can still be upgraded, a balance-versus-cost readout, a
 * progress bar, an upgrade button and a hint. Tapping the button passes the sneaker's id to the
 * view model's upgrade method, and the card itself changes no state.
 */
package com.lorvevo.strideup.ui.screens.items

import androidx.compose.foundation.layout.Arrangement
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
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.volt

/**
 * Holds the inputs for one card; the balance is a State rather than a plain number, so its reads
 * inside invoke are tracked for recomposition.
 */
private class SneakerItem(
    private val sneaker: Sneaker,
    private val viewModel: ItemsViewModel,
    private val balance: State<Double>,
) {

    /**
     * Called like a function with the lazy item scope, and which branch renders depends only on
     * sneaker.canUpgrade.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GlowCard(contentPadding = PaddingValues(16.dp), spacing = 11.dp) {

            // ── Вверху сообщение о статусе улучшения ─────────────────────────
            if (!sneaker.canUpgrade) {
                // Shown in place of the whole upgrade section, so upgradeCost is never read for a
                // sneaker that cannot be upgraded.
                Text(
                    text = stringResource(R.string.items_max_level),
                    style = MaterialTheme.typography.titleSmall,
                    color = volt,
                )
            } else {
                // Cost is read once and shared by the readout, the progress bar and the button, so
                // all three compare the balance against the same value.
                val cost = sneaker.upgradeCost

                // ── Два текста по краям: следующий уровень слева, баланс / стоимость справа ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = stringResource(R.string.items_next_level),
                        style = MaterialTheme.typography.bodySmall,
                        color = silver,
                    )
                    // Balance is capped at cost so the left figure never exceeds the right: with
                    // cost 4000, a balance of 1500 shows 1,500 / 4,000 SUP and a bar at 0.375,
                    // while 5000 shows 4,000 / 4,000 SUP and a full bar. Grouping separators
                    // follow the default locale.
                    Text(
                        text = String.format(
                            "%,.0f / %,.0f SUP",
                            balance.value.coerceAtMost(cost), cost,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (balance.value >= cost) volt else slate,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // ── Progress bar под текстом ──────────────────────────────────
                BarMeter(
                    progress = (balance.value / cost).coerceIn(0.0, 1.0).toFloat(),
                    height = 7.dp,
                )

                // ── Кнопка улучшения (активна, только если хватает баланса) ──
                VoltButton(
                    text = stringResource(R.string.items_upgrade_cost, String.format("%,.0f", cost)),
                    onClick = { viewModel.upgrade(sneaker.id) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = balance.value >= cost,
                )
                // The button enables under the same balance >= cost test that turns the label
                // volt.
                Text(
                    text = stringResource(R.string.items_upgrade_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = slate,
                )
            }
        }
    }
}
