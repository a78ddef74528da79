/*
 * Exposes a Preferences flow as a String flow, wrapping each downstream collector in
 * LoginMethodFlowCollector so that every emitted snapshot is converted.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoginMethodFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(LoginMethodFlowCollector(collector))
    }
}
