package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 최고 속도(RecordTopSpeed) 의 편집 본체 — 더 큰 값만 기록, 작은 값은 무시.
 */
internal suspend fun recordTopSpeedEdit(
    preferences: MutablePreferences,
    kmh: Double,
) {
    // Missing value compares as 0.0, so zero, negative or NaN speeds are never stored.
    if (kmh > (preferences[Keys.TOP_SPEED] ?: 0.0)) preferences[Keys.TOP_SPEED] = kmh
}
