package com.lorvevo.strideup.ui.screens.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.components.PillChip

/**
 * Selection is stored as a position, not a label, so reordering or shrinking chips moves or drops
 * the highlight.
 */
internal fun LazyListScope.collapsableHeader(
    chips: List<String>,
    selectedChip: MutableIntState,
) {
    // Filter chips.
    item {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An index outside chips highlights no chip.
            items(chips.size) { i ->
                PillChip(
                    label = chips[i],
                    selected = selectedChip.intValue == i,
                    onClick = { selectedChip.intValue = i },
                )
            }
        }
    }
}
