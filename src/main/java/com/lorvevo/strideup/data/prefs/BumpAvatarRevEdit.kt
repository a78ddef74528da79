package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 아바타 그래픽 세대(rev) 를 1 올린다. 값이 없으면 0 에서 시작한다.
 */
internal suspend fun bumpAvatarRevEdit(preferences: MutablePreferences) {
    // With no stored value the first bump writes 1, then 2, 3.
    preferences[Keys.AVATAR_REV] = (preferences[Keys.AVATAR_REV] ?: 0) + 1
}
