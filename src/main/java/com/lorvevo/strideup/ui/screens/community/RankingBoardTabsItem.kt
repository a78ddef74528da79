/*
 * Shows a four-option segmented tab row as one lazy list item. The selection is read from and
 * written back to a shared MutableIntState, so whoever holds that state sees the chosen board
 * index.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.lorvevo.strideup.R

internal class RankingBoardTabsItem(
    private val boardIndex: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The order of this list fixes what each index in boardIndex means, so reordering the
        // strings changes which board a stored index selects.
        SegmentedTabs(
            options = listOf(
                stringResource(R.string.rank_board_speed),
                stringResource(R.string.rank_board_time),
                stringResource(R.string.rank_board_sup),
                stringResource(R.string.rank_board_faction),
            ),
            selected = boardIndex.intValue,
            onSelect = { boardIndex.intValue = it },
        )
    }
}
