/*
 * Adapts a Preferences flow into a String flow, handing each snapshot's conversion to a
 * LanguageFlowCollector wrapped around the caller's collector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(LanguageFlowCollector(collector))
    }
}
