/*
 * Exposes a Preferences flow as an Int flow by wrapping each downstream collector in
 * AvatarIdFlowCollector, which converts every snapshot.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AvatarIdFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(AvatarIdFlowCollector(collector))
    }
}
