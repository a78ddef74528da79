package com.lorvevo.strideup.ui

import com.lorvevo.strideup.core.ServiceLocator

/** First-launch guide was shown — remember it in the user preferences. */
internal suspend fun markGuideSeen() {
    // Suspending, so it must be called from within a coroutine.
    ServiceLocator.userPrefs.setGuideSeen()
}
