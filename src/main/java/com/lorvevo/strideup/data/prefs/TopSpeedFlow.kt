/*
 * Maps a preferences flow to top speed values; each collect wraps the downstream collector in
 * TopSpeedCollector, which reports an unset key as 0.0.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TopSpeedFlow(private val flow: Flow<Preferences>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        flow.collect(TopSpeedCollector(collector))
    }
}
