package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 기준점(SetBaseline) 의 편집 본체 — (day 날짜, steps) 한 쌍으로 저장한다.
 */
internal suspend fun setBaselineEdit(
    preferences: MutablePreferences,
    day: Long,
    steps: Long,
) {
    // Both keys are overwritten together; neither is checked against the stored values.
    preferences[Keys.BASELINE_DAY] = day
    preferences[Keys.BASELINE_STEPS] = steps
}
