package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 집계된 걸음(AddAccountedSteps) 의 편집 본체.
 *
 * 같은 날이면 누적에 더하고, 새 날이면 0부터 더한 뒤 마커를 오늘로 찍는다.
 */
internal suspend fun addAccountedStepsEdit(
    preferences: MutablePreferences,
    today: Long,
    steps: Int,
) {
    // A missing day reads as -1, so first use starts at 0; e.g. stored 500 plus 120 gives 620.
    val sameDay = (preferences[Keys.ACCOUNTED_DAY] ?: -1L) == today
    val base = if (sameDay) preferences[Keys.ACCOUNTED_STEPS] ?: 0L else 0L
    preferences[Keys.ACCOUNTED_DAY] = today
    preferences[Keys.ACCOUNTED_STEPS] = base + steps.toLong()
}
