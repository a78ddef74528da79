package com.lorvevo.strideup.submission

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Fixes vm, roomId and tab at construction so openCrew works as a one-argument callback.
 */
internal class SubmissionOpenCrew(
    private val vm: SubmissionViewModel,
    private val roomId: MutableState<String>,
    private val tab: MutableIntState,
) : (DemoCrew) -> Unit {
    override fun invoke(room: DemoCrew) {
        openCrew(vm, roomId, tab, room)
    }
}
