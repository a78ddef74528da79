/*
 * Turns a Preferences flow into a Double flow by sending each snapshot through
 * EnergyFlowCollector, which applies the same-day stored-energy rule.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EnergyFlow(private val flow: Flow<Preferences>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        flow.collect(EnergyFlowCollector(collector))
    }
}
