/*
 * Exposes the daily goal from a preferences stream as a stream of integers.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DailyGoalFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every upstream snapshot becomes one goal value, and mapping runs only while someone
        // collects.
        flow.collect(DailyGoalFlowCollector(collector))
    }
}
