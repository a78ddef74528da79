/*
 * Adds one lazy-list item holding a horizontally scrolling row of pill chips, where the
 * caller-owned MutableIntState keeps the chosen chip's index and a click writes that chip's index
 * back into it.
 */
package com.lorvevo.strideup.ui.screens.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.components.PillChip
import com.lorvevo.strideup.ui.guide.guideTarget

internal fun LazyListScope.collapsableHeader(
    chips: List<String>,
    selectedChip: MutableIntState,
) {
    // Filter chips.
    item {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is built per label, in list order; with an empty list the row is empty and
            // no guide target is set, because lastIndex is then -1.
            items(chips.size) { i ->
                PillChip(
                    label = chips[i],
                    selected = selectedChip.intValue == i,
                    onClick = { selectedChip.intValue = i },
                    // The guide's missions step points at the last chip, Missions.
                    modifier = if (i == chips.lastIndex) Modifier.guideTarget("events_missions") else Modifier,
                )
            }
        }
    }
}
