/*
 * Forwards the stored top speed from each preferences snapshot to the wrapped collector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TopSpeedCollector(
    private val collector: FlowCollector<Double>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key is reported as 0.0.
        collector.emit(value[UserPrefs.Keys.TOP_SPEED] ?: 0.0)
    }
}
