/*
 * Shows the submission screen's body inside the scaffold padding. Until the demo state loads, it
 * shows a centered spinner, or a Retry button once an error is set. After loading, it passes all
 * screen state to the page content inside a keyed page transition. The mutable holders are shared
 * with the page content, so room, run and tab changes made there also change the transition key
 * read here.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorvevo.strideup.serviceapp.DemoPageMotion

@Composable
private fun SubmissionAppContent(
    padding: PaddingValues,
    demoState: State<DemoState?>,
    viewModel: SubmissionViewModel,
    error: State<String?>,
    roomId: MutableState<String?>,
    runId: MutableState<String?>,
    tab: MutableIntState,
    crew: DemoCrew?,
    run: DemoRun?,
    crewTab: MutableIntState,
    showInfo: MutableState<Boolean>,
    showLicense: MutableState<Boolean>,
    busy: State<Boolean>,
) {
    // Copying the value into a local lets the null check below smart-cast it, so only a loaded
    // state reaches the page content.
    val state = demoState.value
    val contentMod = Modifier.fillMaxSize().padding(padding)
    Box(
        modifier = contentMod,
        contentAlignment = Alignment.TopStart,
    ) {
        if (state == null) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With no state loaded, the spinner shows while the error is null, and a Retry
                // button replaces it once an error is set.
                if (error.value == null) {
                    CircularProgressIndicator()
                } else {
                    Button(onClick = SubmissionLoad(viewModel)) {
                        Text("Retry")
                    }
                }
            }
        } else {
            // The page animates whenever the open room, run or tab changes.
            val pageKey = roomId.value ?: runId.value ?: "tab-${tab.intValue}"
            // The room id wins over the run id, which wins over the tab. With no room or run open
            // and tab 2, the key is "tab-2". Switching tabs while a room is open keeps the key
            // unchanged.
            DemoPageMotion(
                key = pageKey,
                modifier = Modifier.fillMaxSize(),
            ) {
                SubmissionAppPageContent(
                    crew = crew,
                    state = state,
                    viewModel = viewModel,
                    run = run,
                    runId = runId,
                    tab = tab,
                    crewTab = crewTab,
                    roomId = roomId,
                    showInfo = showInfo,
                    showLicense = showLicense,
                    busy = busy,
                )
            }
        }
    }
}
