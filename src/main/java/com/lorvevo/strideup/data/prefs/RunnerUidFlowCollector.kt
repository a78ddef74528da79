/*
 * Emits the RUNNER_UID string from each Preferences snapshot downstream, and falls back to an
 * empty string when that key is missing.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RunnerUidFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPrefs.Keys.RUNNER_UID] ?: "")
    }
}
