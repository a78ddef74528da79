package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.domain.Achievement

/**
 * Renders a pair of [AchievementTile]s side-by-side as one lazy list
 * item. [visible] is split into chunks of two and the item index picks
 * the chunk to show.
 */
internal class AchievementPairRow(
    private val visible: List<Achievement>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
    // The caller must size the list to (visible.size + 1) / 2 items. For example, 5 achievements
    // give chunks of 2, 2 and 1, so valid indices are 0..2 and a larger index throws.
    val pair = visible.chunked(2)[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Match the row height to the taller of the two tiles.
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chunk holds one or two achievements, and only the last chunk can hold one.
        pair.forEach { achievement ->
            // Equal-width slots via `weight(1f)`; `fillMaxHeight` keeps
            // both tiles' height matched to the row's IntrinsicSize.Min.
            AchievementTile(
                item = achievement,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
        // Odd-tile-out: an empty trailing spacer takes the second slot
        // so the lone tile keeps half of the row width.
        if (pair.size == 1) {
            Spacer(Modifier.weight(1f))
        }
    }
    }
}
