/*
 * Turns a Preferences flow into an Int flow, because each collect call wraps the downstream
 * collector in AvatarRevFlowCollector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AvatarRevFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(AvatarRevFlowCollector(collector))
    }
}
