/*
 * Stores the login method string in a preferences edit, overwriting the previous one.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLoginMethodEdit(prefs: MutablePreferences, method: String) {
    prefs[UserPrefs.Keys.LOGIN_METHOD] = method
}
