/*
 * Maps each Preferences snapshot to its AVATAR_ID value and emits 0 downstream when that key is
 * absent.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AvatarIdFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPrefs.Keys.AVATAR_ID] ?: 0)
    }
}
