/*
 * Adapts a crew click to openCrew with the captured view model, room id state and tab state,
 * exactly as SubmissionOpenCrew does.
 */
package com.lorvevo.strideup.submission

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SubmissionOpenCrewAlt(
    private val vm: SubmissionViewModel,
    private val roomId: MutableState<String?>,
    private val tab: MutableIntState,
) : (DemoCrew) -> Unit {
    override fun invoke(room: DemoCrew) {
        openCrew(vm, roomId, tab, room)
    }
}
