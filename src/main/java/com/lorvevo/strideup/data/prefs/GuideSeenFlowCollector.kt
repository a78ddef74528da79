package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class GuideSeenFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * A missing key and any value other than 1 both read as not seen.
     */
    override suspend fun emit(value: Preferences) {
        // The flag is stored as an int; 1 means seen
        collector.emit((value[UserPrefs.Keys.GUIDE_SEEN] ?: 0) == 1)
    }
}
