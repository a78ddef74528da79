/*
 * Joins the given crew's room, then stores its id as the current room and selects tab 1.
 */
package com.lorvevo.strideup.submission

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun submissionAppOpen(
    viewModel: SubmissionViewModel,
    crew: DemoCrew,
    roomId: MutableState<String?>,
    tab: MutableIntState,
) {
    // If join throws, roomId and tab are left unchanged.
    viewModel.store.join(crew.id)
    roomId.value = crew.id
    tab.intValue = 1
}
