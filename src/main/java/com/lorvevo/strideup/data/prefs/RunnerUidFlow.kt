/*
 * Adapts a Preferences flow into a String flow, giving each snapshot's conversion to a
 * RunnerUidFlowCollector wrapped around the caller's collector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RunnerUidFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(RunnerUidFlowCollector(collector))
    }
}
