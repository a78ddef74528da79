/*
 * Passes this week's daily steps and the goal to WeekChartCard. Reading both States here
 * recomposes the item when either changes.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorvevo.strideup.data.local.DailyStepsEntity

@Composable
internal fun LazyItemScope.AnalyticsWeekItem(
    week: State<List<DailyStepsEntity>>,
    goal: State<Int>,
) {
    WeekChartCard(week.value, goal.value)
}
