/*
 * Sets the sneaker level in a preferences edit, and nothing here checks its range.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setSneakerLevelEdit(prefs: MutablePreferences, level: Int) {
    prefs[UserPrefs.Keys.SNEAKER_LEVEL] = level
}
