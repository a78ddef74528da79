package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 에너지(CurrentEnergy) 의 편집 본체.
 *
 * 에너지를 max 로 채우고 에너지 날짜를 오늘로 찍는다.
 */
internal suspend fun currentEnergyEdit(
    preferences: MutablePreferences,
    max: Double,
    today: Long,
) {
    // Overwrites any leftover energy with max; no partial refill is kept.
    preferences[Keys.ENERGY] = max
    preferences[Keys.ENERGY_DAY] = today
}
