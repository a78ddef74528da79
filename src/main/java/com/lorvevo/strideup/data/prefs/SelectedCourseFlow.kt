/*
 * Maps a preferences flow to selected course ids; each collect wraps the downstream collector in
 * SelectedCourseCollector, where an unset key becomes -1.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedCourseFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(SelectedCourseCollector(collector))
    }
}
