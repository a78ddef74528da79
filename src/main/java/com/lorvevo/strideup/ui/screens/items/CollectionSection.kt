/*
 * Filters sneaker groups by optional rarity and faction, then shows the survivors as a horizontal
 * row of cards, or an empty card when none match. The filter states are read on each
 * recomposition, so changing them redraws the row. A tap either opens a lone sneaker by id through
 * onOpenSneaker or writes the group's slotKey into copiesFor for the caller to act on.
 */
package com.lorvevo.strideup.ui.screens.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.SneakerCollectionCard
import com.lorvevo.strideup.ui.guide.guideTarget

@Composable fun LazyItemScope.CollectionSection(
    groups: State<List<SneakerGroup>>,
    rarityFilter: MutableState<String?>,
    factionFilter: MutableState<String?>,
    onOpenSneaker: (Long) -> Unit,
    copiesFor: MutableState<String?>,
) {
    // A null filter matches every group and both checks must pass, e.g. rarity set with faction
    // null keeps every group of that rarity.
    val filtered = groups.value.filter { g ->
        (rarityFilter.value == null || g.representative.rarity.id == rarityFilter.value) &&
            (factionFilter.value == null || g.representative.faction.id == factionFilter.value)
    }
    if (filtered.isEmpty()) {
        // The card has no content, so an empty result shows only the padded frame.
        GlowCard(contentPadding = PaddingValues(24.dp)) { }
    } else {
        LazyRow(
            modifier = Modifier.guideTarget("items_collection"),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items are keyed by slotKey, so each slotKey must be unique within filtered, since
            // LazyRow rejects duplicate keys.
            items(filtered.size, key = { filtered[it].representative.slotKey }) { i ->
                val item = filtered[i]
                SneakerCollectionCard(item.representative, Modifier.width(172.dp), item.count) {
                    // A single copy opens directly; several copies open the copy picker for this slot.
                    if (item.count == 1) onOpenSneaker(item.representative.id)
                    else copiesFor.value = item.representative.slotKey
                }
            }
        }
    }
}
