/*
 * Forwards the AVATAR_REV value of every Preferences snapshot to the wrapped collector, and
 * substitutes 0 when the key is missing.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AvatarRevFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPrefs.Keys.AVATAR_REV] ?: 0)
    }
}
