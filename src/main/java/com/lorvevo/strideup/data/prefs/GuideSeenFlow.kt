/*
 * Exposes whether the guide was seen, as booleans derived from each preference snapshot.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GuideSeenFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // GuideSeenFlowCollector converts each emitted snapshot before it reaches the caller.
        flow.collect(GuideSeenFlowCollector(collector))
    }
}
