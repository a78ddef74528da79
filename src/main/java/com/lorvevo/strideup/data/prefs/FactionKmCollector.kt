/*
 * Turns each preferences snapshot into a faction distance map and forwards it to the wrapped
 * collector.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.lorvevo.strideup.domain.Faction
import kotlinx.coroutines.flow.FlowCollector

class FactionKmCollector(
    private val collector: FlowCollector<Map<Faction, Double>>,
    private val userPrefs: UserPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The key may be absent from the snapshot, so decodeFactionKm receives a nullable value.
        collector.emit(userPrefs.decodeFactionKm(value[UserPrefs.Keys.FACTION_KM]))
    }
}
