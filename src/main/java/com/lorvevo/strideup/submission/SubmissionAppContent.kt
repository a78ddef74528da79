package com.lorvevo.strideup.submission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun SubmissionAppContent(
    room: DemoCrew?,
    state: DemoState,
    viewModel: SubmissionViewModel,
    run: DemoRun?,
    runId: MutableState<String>,
    tab: MutableIntState,
    crewTab: MutableIntState,
    roomId: MutableState<String>,
    info: MutableState<Boolean>,
    license: MutableState<Boolean>,
    busy: State<Boolean>,
) {
    // Opens a crew room and switches to the crews tab
    fun openRoom(id: String) {
        viewModel.action {
            viewModel.openRoom(id)
            // roomId and the tab are updated only after openRoom returns, within the same action
            // block.
            roomId.value = id
            tab.intValue = 2
        }
    }

    // A non-null room takes priority over a selected run, and both take priority over every tab
    // page.
    if (room != null) {
        ChatPage(state, room, busy.value, viewModel::chat)
    } else if (run != null) {
        RunDetail(run)
    } else if (tab.intValue == 0) {
        HomePage(
            state,
            busy.value,
            { viewModel.action { viewModel.start() } },
            { enabled -> viewModel.action { viewModel.upload(enabled) } },
            {
                viewModel.action {
                    // The id returned by open() becomes runId before switching to the records tab.
                    runId.value = viewModel.open()
                    tab.intValue = 1
                }
            },
            {
                // Switches straight to the crews tab on sub-tab 0, without going through the view
                // model.
                tab.intValue = 2
                crewTab.intValue = 0
            },
            ::openRoom,
        )
    } else if (tab.intValue == 1) {
        RecordsPage(state, onOpen = { runId.value = it.id })
    } else if (tab.intValue == 2) {
        CrewsPage(
            state = state,
            tab = crewTab.intValue,
            onTab = { crewTab.intValue = it },
            busy = busy.value,
            onRoom = ::openRoom,
            onCreate = { name, region, place, time, intro ->
                viewModel.action {
                    // The id returned by createCrew becomes the current room id.
                    roomId.value = viewModel.createCrew(name, region, place, time, intro)
                    crewTab.intValue = 0
                }
            },
        )
    } else {
        // Any tab value other than 0, 1 or 2 falls through to the profile page.
        ProfilePage(
            state,
            busy.value,
            { viewModel.action { viewModel.search(it) } },
            { info.value = true },
            { license.value = true },
        )
    }
}
