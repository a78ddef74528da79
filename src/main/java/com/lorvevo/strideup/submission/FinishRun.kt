package com.lorvevo.strideup.submission

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun finishRun(
    vm: SubmissionViewModel,
    runId: MutableState<String>,
    tab: MutableIntState,
) {
    val id = vm.store.finishRun()
    // A null id leaves runId and tab unchanged.
    if (id != null) {
        setRunId(id = id, current = runId)
        // Tab 1 is selected only once a run id exists.
        setTab(key = 1, current = tab)
    }
}
