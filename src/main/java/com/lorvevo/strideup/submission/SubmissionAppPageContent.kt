package com.lorvevo.strideup.submission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun SubmissionAppPageContent(
    crew: DemoCrew?,
    state: DemoState,
    viewModel: SubmissionViewModel,
    run: DemoRun?,
    runId: MutableState<String?>,
    tab: MutableIntState,
    crewTab: MutableIntState,
    roomId: MutableState<String?>,
    showInfo: MutableState<Boolean>,
    showLicense: MutableState<Boolean>,
    busy: State<Boolean>,
) {
    // A non-null room takes priority over a selected run, and both take priority over every tab
    // page.
    if (crew != null) {
        ChatPage(state, crew, busy.value, SubmissionSend(viewModel))
    } else if (run != null) {
        RunDetail(run)
    } else if (tab.intValue == 0) {
        HomePage(
            state,
            busy.value,
            { viewModel.action { startRun(viewModel) } },
            { paused -> viewModel.action { pauseRun(viewModel, paused) } },
            {
                // The finished run opens on the records tab.
                viewModel.action { finishRun(viewModel, runId, tab) }
            },
            {
                // Switches straight to the crews tab on sub-tab 0, without going through the view
                // model.
                tab.intValue = 1
                crewTab.intValue = 0
            },
            SubmissionOpenCrew(viewModel, roomId, tab),
        )
    } else if (tab.intValue == 2) {
        RecordsPage(state, onOpenRun = { runId.value = it.id })
    } else if (tab.intValue == 1) {
        CrewsPage(
            state = state,
            sub = crewTab.intValue,
            onSubChange = { crewTab.intValue = it },
            busy = busy.value,
            onOpenCrew = SubmissionOpenCrewAlt(viewModel, roomId, tab),
            onCreate = { name, region, time, place, intro ->
                // The new crew's chat opens.
                viewModel.action { createCrew(viewModel, name, region, place, time, intro, roomId, crewTab) }
            },
        )
    } else {
        // Any tab value other than 0, 1 or 2 falls through to the profile page.
        ProfilePage(
            state,
            busy.value,
            { viewModel.action { renameUser(viewModel, it) } },
            { showLicense.value = true },
            viewModel::deleteAllData,
        )
    }
}
