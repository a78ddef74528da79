/*
 * Adds one lazy-list item showing the featured campaign inside a Box tagged "events_featured", so
 * the guide can point at it.
 */
package com.lorvevo.strideup.ui.screens.events

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.lorvevo.strideup.data.repo.Events
import com.lorvevo.strideup.ui.guide.guideTarget

internal fun LazyListScope.collapsableHeader(
    featuredTarget: Long,
    claimed: State<Set<String>>,
    viewModel: EventsViewModel,
) {
    // Featured campaign.
    item {
        Box(modifier = Modifier.guideTarget("events_featured")) {
            // Shows as claimed once the claimed id set holds NEON_HORIZON's id; onClaim asks the
            // view model to claim that same event with 1f.
            FeaturedCampaign(
                featuredTarget,
                claimed = claimed.value.contains(Events.NEON_HORIZON.id),
                onClaim = { viewModel.claim(Events.NEON_HORIZON, 1f) },
            )
        }
    }
}
