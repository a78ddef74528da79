/*
 * Pulls the streak from each preference snapshot and forwards it to the wrapped collector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class StreakFlowCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset streak is reported as 0.
        collector.emit(value[UserPrefs.Keys.STREAK] ?: 0)
    }
}
