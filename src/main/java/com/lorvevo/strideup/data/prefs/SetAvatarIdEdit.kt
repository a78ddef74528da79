package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 아바타 변경(SetAvatarId) 의 편집 본체 — 받은 id 를 검증 없이 그대로 저장한다.
 */
internal suspend fun setAvatarIdEdit(
    preferences: MutablePreferences,
    id: Int,
) {
    // Any Int, including negative or zero, is stored unchanged.
    preferences[Keys.AVATAR_ID] = id
}
