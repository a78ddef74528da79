/*
 * Renders the referral mission of the events list as an EventCard with an extra invite button in
 * its actions slot. Progress is fixed at two of three, and the card shows as claimed once the
 * referral id is in the shared claimed set. Claiming and inviting are separate paths: claim goes
 * to the view model, while the invite button calls the supplied shareInvite callback.
 */
package com.lorvevo.strideup.ui.screens.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.Events
import com.lorvevo.strideup.ui.components.GhostButton

internal class EventsReferItem(
    private val viewModel: EventsViewModel,
    private val claimed: State<Set<String>>,
    private val shareInvite: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // 2f / 3f is about 0.667, which matches the "2 / 3" text. The claim lambda is keyed only
        // on the view model, because its arguments are constants.
        EventCard(
            event = Events.REFER,
            tag = stringResource(R.string.tag_mission),
            title = stringResource(R.string.event_refer),
            desc = stringResource(R.string.event_refer_desc),
            progress = 2f / 3f,
            progressText = "2 / 3",
            rewardText = "+500",
            claimed = Events.REFER.id in claimed.value,
            onClaim = remember(viewModel) {
                { viewModel.claim(Events.REFER, 2f / 3f) }
            },
            actions = {
                GhostButton(
                    text = stringResource(R.string.events_invite),
                    onClick = shareInvite,
                )
            },
        )
    }
}
