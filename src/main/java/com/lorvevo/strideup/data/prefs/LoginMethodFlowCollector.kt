/*
 * Sends the LOGIN_METHOD value of every Preferences snapshot to the wrapped collector, or an empty
 * string when the key is absent.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LoginMethodFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPrefs.Keys.LOGIN_METHOD] ?: "")
    }
}
