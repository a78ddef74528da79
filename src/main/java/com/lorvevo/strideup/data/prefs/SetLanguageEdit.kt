/*
 * Writes a language tag into a preferences edit, replacing any earlier value.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLanguageEdit(prefs: MutablePreferences, tag: String) {
    prefs[UserPrefs.Keys.LANGUAGE] = tag
}
