/*
 * Exposes the streak count from a preferences stream as a stream of integers.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StreakFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every upstream snapshot yields exactly one streak value.
        flow.collect(StreakFlowCollector(collector))
    }
}
