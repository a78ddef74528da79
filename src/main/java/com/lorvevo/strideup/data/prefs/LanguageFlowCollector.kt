/*
 * Emits the LANGUAGE string from each Preferences snapshot downstream, or an empty string when
 * that key is not stored.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPrefs.Keys.LANGUAGE] ?: "")
    }
}
