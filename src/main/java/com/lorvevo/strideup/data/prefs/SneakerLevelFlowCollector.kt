/*
 * Reads the sneaker level from each preference snapshot and emits it downstream.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SneakerLevelFlowCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no stored level, 1 is emitted instead.
        collector.emit(value[UserPrefs.Keys.SNEAKER_LEVEL] ?: 1)
    }
}
