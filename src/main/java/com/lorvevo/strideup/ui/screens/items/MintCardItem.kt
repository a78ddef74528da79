/*
 * Shows a mint card with an emblem, a title, a description and a full-width button that calls
 * viewModel.mint(). The price of 500.0 is formatted into the button label, and the same number
 * gates the button against balance. Balance is read on each recomposition, so a balance change
 * enables or disables the button without other wiring.
 */
package com.lorvevo.strideup.ui.screens.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.HexEmblem
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.guide.guideTarget
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow

@Composable fun LazyItemScope.MintCardItem(viewModel: ItemsViewModel, balance: State<Double>) {
    GlowCard(Modifier.guideTarget("items_mint"), contentPadding = PaddingValues(18.dp), cornerRadius = 12.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
            HexEmblem(size = 44.dp)
            // weight(1f) gives the text column all row width left after the 44dp emblem and the
            // 13dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.items_mint_title), style = MaterialTheme.typography.titleMedium, color = snow)
                Text(stringResource(R.string.items_mint_desc), style = MaterialTheme.typography.bodySmall, color = silver)
            }
        }
        VoltButton(
            text = stringResource(
                R.string.items_mint_button,
                String.format("%,.0f", 500.0),
            ),
            onClick = { viewModel.mint() },
            modifier = Modifier.fillMaxWidth(),
            enabled = balance.value >= 500.0,
        )
    }
}
