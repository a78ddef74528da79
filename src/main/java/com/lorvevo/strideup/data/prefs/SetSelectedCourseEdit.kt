/*
 * Stores the selected course id as a Long in a preferences edit.
 */
package com.lorvevo.strideup.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setSelectedCourseEdit(prefs: MutablePreferences, id: Long) {
    prefs[UserPrefs.Keys.SELECTED_COURSE] = id
}
