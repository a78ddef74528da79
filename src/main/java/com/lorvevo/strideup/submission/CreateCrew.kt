/*
 * Creates a crew through the view model's store with the given details, then stores the returned
 * id as the open room and resets the crew tab to index 0.
 */
package com.lorvevo.strideup.submission

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun createCrew(
    vm: SubmissionViewModel,
    name: String,
    region: String,
    place: String,
    time: String,
    intro: String,
    roomId: MutableState<String?>,
    crewTab: MutableIntState,
) {
    val id = vm.store.create(
        name,
        region,
        place,
        time,
        intro,
    )

    // The id comes back from the suspending create, so the room state is written only after the
    // store call returns.
    setRoomId(id = id, current = roomId)
    setCrewTab(index = 0, current = crewTab)
}

internal fun setRoomId(id: String, current: MutableState<String?>) {
    current.value = id
}

internal fun setCrewTab(index: Int, current: MutableIntState) {
    current.intValue = index
}
