/*
 * Exposes the Podium composable as a lazy list item, passing the podium entries and the current
 * board straight through.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorvevo.strideup.domain.RankBoard
import com.lorvevo.strideup.domain.RankEntry

internal class RankingPodiumItem(
    private val podium: List<RankEntry>,
    private val board: RankBoard,
) {
    @Composable
    fun LazyItemScope.Content() {
            Podium(podium, board)
    }
}
