/*
 * Finishes the current run through the store; only when the store returns an id is that id saved
 * and the records tab selected.
 */
package com.lorvevo.strideup.submission

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun finishRun(
    vm: SubmissionViewModel,
    runId: MutableState<String?>,
    tab: MutableIntState,
) {
    val id = vm.store.finishRun()
    // A null result from finishRun leaves both the run id and the tab as they were.
    if (id != null) {
        setRunId(id = id, current = runId)
        // Tab 2 (records) is selected only once a run id exists.
        setTab(index = 2, current = tab)
    }
}

internal fun setRunId(id: String, current: MutableState<String?>) {
    current.value = id
}

internal fun setTab(index: Int, current: MutableIntState) {
    current.intValue = index
}
