/*
 * Maps each preference snapshot to its daily goal and forwards it downstream.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DailyGoalFlowCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields 8000 rather than null.
        collector.emit(value[UserPrefs.Keys.DAILY_GOAL] ?: 8000)
    }
}
