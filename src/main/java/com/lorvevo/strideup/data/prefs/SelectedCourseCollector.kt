/*
 * Forwards the selected course id from each preferences snapshot to the wrapped collector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedCourseCollector(
    private val collector: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val v = value[UserPrefs.Keys.SELECTED_COURSE]
        // An unset key becomes -1, so downstream always receives a non-null Long.
        collector.emit(v ?: -1L)
    }
}
