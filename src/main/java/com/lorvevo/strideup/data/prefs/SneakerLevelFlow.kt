/*
 * Wraps a preferences stream so collectors receive the sneaker level from every snapshot.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SneakerLevelFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each snapshot passes through SneakerLevelFlowCollector before reaching the caller.
        flow.collect(SneakerLevelFlowCollector(collector))
    }
}
