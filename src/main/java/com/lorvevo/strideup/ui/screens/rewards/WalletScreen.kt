package com.lorvevo.strideup.ui.screens.rewards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.R
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.local.LedgerEntity
import com.lorvevo.strideup.ui.components.SubPageHeader
import com.lorvevo.strideup.ui.components.Eyebrow
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.HairlineDivider
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class WalletViewModel : ViewModel() {
    private val rewards = ServiceLocator.rewardRepository
    val balance = rewards.balance.stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)
    val ledger = rewards.ledger.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    companion object {
        val Factory = viewModelFactory { initializer { WalletViewModel() } }
    }
}

/** The ledger label of an entry's kind. */
internal fun ledgerLabel(kind: String): Int = when (kind) {
    "EARN_WALK" -> R.string.ledger_earn_walk
    "EARN_PARTY" -> R.string.ledger_earn_party
    "EARN_EVENT" -> R.string.ledger_earn_event
    "BONUS_GOAL" -> R.string.ledger_bonus_goal
    "SPEND_BOOST" -> R.string.ledger_spend_boost
    "SPEND_MINT" -> R.string.ledger_spend_mint
    "SPEND_UPGRADE" -> R.string.ledger_spend_upgrade
    else -> R.string.ledger_other
}

private val entryTime = SimpleDateFormat("M.d HH:mm", Locale.getDefault())

/** The SUP balance and the ledger, newest first. */
@Composable
fun WalletScreen(onBack: () -> Unit, model: WalletViewModel = viewModel(factory = WalletViewModel.Factory)) {
    val balance by model.balance.collectAsStateWithLifecycle()
    val ledger by model.ledger.collectAsStateWithLifecycle()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SubPageHeader(stringResource(R.string.settings_wallet), onBack)
        }
        item {
            GlowCard(glow = true) {
                Eyebrow(stringResource(R.string.wallet_balance))
                Text("%,.2f SUP".format(balance), color = volt, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Row(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.wallet_earned, "%,.2f".format(ledger.filter { it.amount > 0 }.sumOf { it.amount })),
                        Modifier.weight(1f), color = silver, fontSize = 12.sp)
                    Text(stringResource(R.string.wallet_spent, "%,.2f".format(ledger.filter { it.amount < 0 }.sumOf { -it.amount })),
                        color = silver, fontSize = 12.sp)
                }
            }
        }
        item { Eyebrow(stringResource(R.string.wallet_history)) }
        if (ledger.isEmpty()) {
            item {
                GlowCard {
                    Text(stringResource(R.string.wallet_empty_title), color = snow, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.wallet_empty_body), color = slate, fontSize = 12.sp)
                }
            }
        } else {
            item {
                GlowCard(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
                    ledger.forEachIndexed { index, entry ->
                        if (index > 0) HairlineDivider()
                        LedgerRow(entry)
                    }
                }
            }
        }
    }
}

@Composable
private fun LedgerRow(entry: LedgerEntity) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(ledgerLabel(entry.kind)), color = snow, fontSize = 14.sp)
            Text(entryTime.format(Date(entry.timestamp)), color = slate, fontSize = 11.sp)
        }
        Text("%+,.2f".format(entry.amount), color = if (entry.amount > 0) volt else silver, fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold)
    }
}
