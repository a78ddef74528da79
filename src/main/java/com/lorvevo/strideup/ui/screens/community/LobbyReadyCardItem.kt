/*
 * Wraps the lobby readiness summary in a GlowCard whose glow is on only while allReady is true.
 * Its content builds a LobbyReadyContent over the same State and invokes it with the card's
 * ColumnScope receiver.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.data.repo.PartyState
import com.lorvevo.strideup.ui.components.GlowCard

class LobbyReadyCardItem(
    private val party: State<PartyState>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GlowCard(
            contentPadding = PaddingValues(18.dp),
            cornerRadius = 13.dp,
            glow = party.value.allReady,
            content = { LobbyReadyContent(party)(this) }
        )
    }
}
