package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.lorvevo.strideup.domain.RewardEconomy
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

class EnergyFlowCollector(private val collector: FlowCollector<Double>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val level = value[UserPrefs.Keys.SNEAKER_LEVEL] ?: 1
        // An unset level counts as 1. A negative cap would make coerceIn throw.
        val cap = RewardEconomy.maxEnergy(level)
        // The day is read on each emission, so a midnight rollover only shows after the next
        // preferences change.
        val today = LocalDate.now().toEpochDay()
        // Stored energy only counts for the day it was saved; otherwise it refills to the cap.
        val stored = if ((value[UserPrefs.Keys.ENERGY_DAY] ?: -1L) == today)
            (value[UserPrefs.Keys.ENERGY] ?: cap).coerceIn(0.0, cap) else cap
        collector.emit(stored)
    }
}
