package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 스트릭(SetGoalMet) 의 편집 본체 — 목표 달성일(day) 과 새 스트릭(newStreak) 을 그대로 저장한다.
 */
internal suspend fun setGoalMetEdit(
    preferences: MutablePreferences,
    day: Long,
    newStreak: Int,
) {
    // The streak is stored as given, not computed from the previous day here.
    preferences[Keys.LAST_GOAL_MET_DAY] = day
    preferences[Keys.STREAK] = newStreak
}
