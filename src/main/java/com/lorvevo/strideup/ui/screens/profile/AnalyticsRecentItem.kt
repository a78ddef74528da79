/*
 * Passes the current walk sessions to RecentRunsCard. Reading State.value here makes this item
 * recompose whenever the list changes.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorvevo.strideup.data.local.WalkSessionEntity

@Composable
internal fun LazyItemScope.AnalyticsRecentItem(sessions: State<List<WalkSessionEntity>>) {
    RecentRunsCard(sessions.value)
}
