package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/** 가이드 확인(SetGuideSeen) — 본 것으로 표시(1)를 저장한다. */
internal suspend fun setGuideSeenEdit(preferences: MutablePreferences) {
    // Seen is the Int 1; repeated calls leave the same value.
    preferences[Keys.GUIDE_SEEN] = 1
}
