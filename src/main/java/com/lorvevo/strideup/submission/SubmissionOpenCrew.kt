package com.lorvevo.strideup.submission

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Fixes vm, roomId and tab at construction so openCrew works as a one-argument callback.
 */
internal class SubmissionOpenCrew(
    private val vm: SubmissionViewModel,
    private val roomId: MutableState<String?>,
    private val tab: MutableIntState,
) : (DemoCrew) -> Unit {
    override fun invoke(room: DemoCrew) {
        openCrew(vm, roomId, tab, room)
    }
}

/** Joins the crew (a second join changes nothing) and opens its chat on the crews tab. */
internal fun openCrew(vm: SubmissionViewModel, roomId: MutableState<String?>, tab: MutableIntState, room: DemoCrew) {
    vm.action { submissionAppOpen(vm, room, roomId, tab) }
}
