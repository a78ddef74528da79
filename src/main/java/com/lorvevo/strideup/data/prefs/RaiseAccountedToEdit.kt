package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 집계된 걸음(RaiseAccountedTo) 의 편집 본체.
 *
 * 현재 값(같은 날이면 기존 값, 새 날이면 0) 과 floor 중 큰 값을 박고 마커를 오늘로 찍는다.
 */
internal suspend fun raiseAccountedToEdit(
    preferences: MutablePreferences,
    today: Long,
    floorValue: Int,
) {
    val sameDay = (preferences[Keys.ACCOUNTED_DAY] ?: -1L) == today
    val current = if (sameDay) preferences[Keys.ACCOUNTED_STEPS] ?: 0L else 0L
    preferences[Keys.ACCOUNTED_DAY] = today
    // Never lowers a same-day count: stored 800, floor 500 keeps 800; a new day stores 500.
    preferences[Keys.ACCOUNTED_STEPS] = maxOf(current, floorValue.toLong())
}
