/*
 * Wraps the user's position card body in a highlighted GlowCard as one lazy list item, forwarding
 * entries, entry and board unchanged.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.domain.RankBoard
import com.lorvevo.strideup.domain.RankEntry
import com.lorvevo.strideup.ui.components.GlowCard

internal class RankingMyPositionItem(
    private val entries: List<RankEntry>,
    private val entry: RankEntry,
    private val board: RankBoard,
) {
    @Composable
    fun LazyItemScope.Content() {
            GlowCard(contentPadding = PaddingValues(16.dp), borderWidth = 4.dp, highlighted = true) {
                // run makes the content object the receiver, and the card's lambda supplies the
                // ColumnScope that Body needs.
                RankingMyPositionCardContent(entries, entry, board).run {
                    Body()
                }
            }
    }
}
