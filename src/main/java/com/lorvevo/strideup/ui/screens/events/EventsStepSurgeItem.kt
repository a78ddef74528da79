/*
 * Renders the weekly step surge entry of the events list as an EventCard. The bar fraction comes
 * from the constructor, while the step count text reads weekSteps on each recomposition. Claimed
 * state is looked up in the shared set of claimed ids.
 */
package com.lorvevo.strideup.ui.screens.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.Events

internal class EventsStepSurgeItem(
    private val stepSurgeProgress: Float,
    private val viewModel: EventsViewModel,
    private val weekSteps: State<Long>,
    private val claimed: State<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // "%,d" adds the default locale's grouping separators, so in an English locale 80000
        // becomes "80,000". The claim lambda is keyed on stepSurgeProgress as well, so a new
        // fraction gives a new lambda rather than one that still holds the old value.
        EventCard(
            event = Events.STEP_SURGE,
            tag = stringResource(R.string.tag_weekly),
            title = stringResource(R.string.event_step_surge),
            desc = stringResource(R.string.event_step_surge_desc, "%,d".format(80000)),
            progress = stepSurgeProgress,
            progressText = "%,d / %,d".format(weekSteps.value, 80000),
            rewardText = "+250",
            claimed = Events.STEP_SURGE.id in claimed.value,
            onClaim = remember(viewModel, stepSurgeProgress) {
                { viewModel.claim(Events.STEP_SURGE, stepSurgeProgress) }
            },
        )
    }
}
