package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.lorvevo.strideup.data.prefs.UserPrefs.Keys

/**
 * 러너 UID 확보(EnsureRunnerUid) 의 편집 본체.
 *
 * 인자로 받은 uid 를 그대로 저장한다.
 */
internal suspend fun ensureRunnerUidEdit(preferences: MutablePreferences, uid: String) {
    // Replaces any stored uid; no existing-value check happens here.
    preferences[Keys.RUNNER_UID] = uid
}
