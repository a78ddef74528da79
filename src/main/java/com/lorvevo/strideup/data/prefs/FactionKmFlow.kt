/*
 * Exposes a preferences flow as a flow of faction distance maps by wrapping the downstream
 * collector in FactionKmCollector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.lorvevo.strideup.domain.Faction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FactionKmFlow(
    private val flow: Flow<Preferences>,
    private val userPrefs: UserPrefs
) : Flow<Map<Faction, Double>> {
    override suspend fun collect(collector: FlowCollector<Map<Faction, Double>>) {
        // Each collect call subscribes to the upstream flow with a fresh wrapper.
        flow.collect(FactionKmCollector(collector, userPrefs))
    }
}
