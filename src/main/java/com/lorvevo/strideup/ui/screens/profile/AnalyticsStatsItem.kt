/*
 * Reads the current values of the four step States and passes them to StatGridCard. A change in
 * any one of them recomposes this item.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorvevo.strideup.data.local.DailyStepsEntity

@Composable
internal fun LazyItemScope.AnalyticsStatsItem(
    week: State<List<DailyStepsEntity>>,
    goal: State<Int>,
    monthSteps: State<Long>,
    lifetimeSteps: State<Long>,
) {
    StatGridCard(week.value, goal.value, monthSteps.value, lifetimeSteps.value)
}
