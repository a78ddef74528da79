/*
 * Renders the night quest entry of the events list as an EventCard with fixed progress, progress
 * text and reward, plus localized tag, title and description. The claimed flag is read from the
 * shared set of claimed event ids on each recomposition, and claiming calls the view model.
 */
package com.lorvevo.strideup.ui.screens.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.Events

internal class EventsNightQuestItem(
    private val viewModel: EventsViewModel,
    private val questTarget: Long,
    private val claimed: State<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The 0.62 fraction given to the bar is the same one sent to claim. The lambda is
        // remembered per view model, so recomposition hands EventCard the same instance.
        EventCard(
            event = Events.NIGHT_QUEST,
            tag = stringResource(R.string.tag_limited),
            title = stringResource(R.string.event_night_quest),
            desc = stringResource(R.string.event_night_quest_desc),
            progress = 0.62f,
            progressText = "12.4 / 20 km",
            rewardText = "+300",
            claimed = Events.NIGHT_QUEST.id in claimed.value,
            onClaim = remember(viewModel) {
                { viewModel.claim(Events.NIGHT_QUEST, 0.62f) }
            },
            timeLeft = questTarget,
        )
    }
}
