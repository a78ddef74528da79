package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 일일 목표(SetDailyGoal) 의 편집 본체 — 받은 목표를 그대로 저장한다.
 */
internal suspend fun setDailyGoalEdit(
    preferences: MutablePreferences,
    goal: Int,
) {
    // Zero or negative goals are stored too; no range check here.
    preferences[Keys.DAILY_GOAL] = goal
}
