/*
 * Exposes step, goal and session figures for the analytics page as eagerly shared StateFlows over
 * the daily-steps and walk-session DAOs and the daily-goal pref. Every day window is an epoch-day
 * number worked out from the date taken at construction.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.local.DailyStepsDao
import com.lorvevo.strideup.data.local.DailyStepsEntity
import com.lorvevo.strideup.data.local.WalkSessionDao
import com.lorvevo.strideup.data.local.WalkSessionEntity
import com.lorvevo.strideup.data.prefs.UserPrefs
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** The analytics page: the last seven days, this month, all time and the recent sessions. */
class AnalyticsViewModel(dailySteps: DailyStepsDao, sessions: WalkSessionDao, userPrefs: UserPrefs) : ViewModel() {
    private fun <T> Flow<T>.state(initial: T) = stateIn(viewModelScope, SharingStarted.Eagerly, initial)
    /**
     * Fixed when the ViewModel is created, so these windows do not move past midnight while it
     * lives.
     */
    private val today = LocalDate.now()

    /**
     * Runs from six days before today through today: for epoch day 20000 that is 19994 to 20000.
     */
    val week: StateFlow<List<DailyStepsEntity>> =
        dailySteps.observeRange(today.toEpochDay() - 6, today.toEpochDay()).state(emptyList())
    /**
     * Starts from the first day of the current month.
     */
    val monthSteps: StateFlow<Long> = dailySteps.observeStepsSince(today.withDayOfMonth(1).toEpochDay()).state(0L)
    /**
     * Long.MIN_VALUE as the lower bound takes in every stored day.
     */
    val lifetimeSteps: StateFlow<Long> = dailySteps.observeStepsSince(Long.MIN_VALUE).state(0L)
    /**
     * 8,000 is shown until the pref emits.
     */
    val goal: StateFlow<Int> = userPrefs.dailyGoal.state(8_000)
    /**
     * Only the 20 most recent sessions are included.
     */
    val sessions: StateFlow<List<WalkSessionEntity>> = sessions.observeRecent(20).state(emptyList())

    companion object {
        val Factory = viewModelFactory {
            initializer {
                AnalyticsViewModel(
                    ServiceLocator.database.dailyStepsDao(), ServiceLocator.database.walkSessionDao(),
                    ServiceLocator.userPrefs,
                )
            }
        }
    }
}
