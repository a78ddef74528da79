/*
 * Shows the home tab: the balance, today's steps against the goal, energy and the week's total.
 * HomeViewModel turns the step DAO, user preferences, the reward repository and the notification
 * repository into state flows that start collecting as soon as it is created. HomeScreen collects
 * each flow, lays the figures out in a lazy column and hands navigation to the callbacks it
 * receives. Today's steps are taken from the seven-day list rather than queried separately.
 */
package com.lorvevo.strideup.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.R
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.components.EnergyMeter
import com.lorvevo.strideup.ui.components.Eyebrow
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.StartRunButton
import com.lorvevo.strideup.ui.components.Wordmark
import com.lorvevo.strideup.ui.guide.guideTarget
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Today's figures for the home tab. */
class HomeViewModel : ViewModel() {
    /**
     * Eager sharing starts collecting when the ViewModel is built and keeps going until
     * viewModelScope is cancelled, so each initial value shows only until the first emission.
     */
    private fun <T> Flow<T>.state(initial: T) = stateIn(viewModelScope, SharingStarted.Eagerly, initial)
    /**
     * Captured once at construction, so the seven-day window and today's lookup keep this day
     * until the ViewModel is recreated.
     */
    private val today = LocalDate.now().toEpochDay()
    private val dailySteps = ServiceLocator.database.dailyStepsDao()

    val week = dailySteps.observeRange(today - 6, today).state(emptyList())
    /**
     * Picks the row whose epochDay equals today; if there is no such row yet, the value is 0
     * steps.
     */
    val todaySteps = week.map { days -> days.firstOrNull { it.epochDay == today }?.steps ?: 0 }.state(0)
    /**
     * The goal of 8,000 is shown only until the preference emits.
     */
    val goal = ServiceLocator.userPrefs.dailyGoal.state(8_000)
    val energy = ServiceLocator.userPrefs.energy.state(RewardEconomy.maxEnergy(1))
    /**
     * Max energy follows the sneaker level and starts from level 1's value until the level emits.
     */
    val maxEnergy = ServiceLocator.userPrefs.sneakerLevel.map { RewardEconomy.maxEnergy(it) }.state(RewardEconomy.maxEnergy(1))
    val balance = ServiceLocator.rewardRepository.balance.state(0.0)
    val unread = ServiceLocator.notificationRepository.unreadCount.state(0)

    companion object {
        val Factory = viewModelFactory { initializer { HomeViewModel() } }
    }
}

/** The greeting that fits the hour. */
internal fun greetingFor(hour: Int): Int = when (hour) {
    in 5..11 -> R.string.greeting_morning
    in 12..17 -> R.string.greeting_afternoon
    in 18..23 -> R.string.greeting_evening
    else -> R.string.greeting_dawn
}

@Composable
fun HomeScreen(
    onRun: () -> Unit,
    onWallet: () -> Unit,
    onNotifications: () -> Unit,
    onAnalytics: () -> Unit,
    onItems: () -> Unit,
    model: HomeViewModel = viewModel(factory = HomeViewModel.Factory),
) {
    val steps by model.todaySteps.collectAsStateWithLifecycle()
    val goal by model.goal.collectAsStateWithLifecycle()
    val week by model.week.collectAsStateWithLifecycle()
    val energy by model.energy.collectAsStateWithLifecycle()
    val maxEnergy by model.maxEnergy.collectAsStateWithLifecycle()
    val balance by model.balance.collectAsStateWithLifecycle()
    val unread by model.unread.collectAsStateWithLifecycle()

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Wordmark(size = 20.sp, modifier = Modifier.weight(1f))
                // Two decimals with grouping, so 1234.5 shows as 1,234.50 SUP.
                Text("%,.2f SUP".format(balance), color = volt, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                DarkIconButton(Icons.Filled.AccountBalanceWallet, stringResource(R.string.cd_wallet), onWallet)
                // The dot appears whenever the unread count is above zero.
                DarkIconButton(Icons.Filled.Notifications, stringResource(R.string.cd_notifications), onNotifications,
                    showDot = unread > 0)
            }
        }
        item {
            // greetingFor maps the current hour: 0 to 4 gives the dawn greeting, 5 to 11 morning,
            // 12 to 17 afternoon and 18 to 23 evening. The hour is read each time this item
            // composes.
            Text(stringResource(greetingFor(LocalTime.now().hour)) + " " + stringResource(R.string.greeting_runner),
                color = snow, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        item {
            // guideTarget tags each card with a key; this screen uses home_steps, home_energy,
            // home_run and home_start.
            GlowCard(Modifier.guideTarget("home_steps"), glow = true) {
                Eyebrow(stringResource(R.string.home_today))
                Text("%,d".format(steps), color = snow, fontSize = 34.sp, fontWeight = FontWeight.Black)
                Text(stringResource(R.string.home_daily_goal, "%,d".format(goal)), color = silver, fontSize = 12.sp)
                // The goal is coerced to at least 1 so that a zero goal cannot divide by zero;
                // 4,000 steps of an 8,000 goal gives 0.5.
                BarMeter(steps / goal.coerceAtLeast(1).toFloat())
                // Steps times 0.762, divided by 1000, shown with two decimals: 10,000 steps gives
                // 7.62.
                Text(stringResource(R.string.home_distance, "%.2f".format(steps * 0.762 / 1000)), color = silver,
                    fontSize = 12.sp)
            }
        }
        item {
            GlowCard(Modifier.guideTarget("home_energy")) {
                Eyebrow(stringResource(R.string.home_energy))
                EnergyMeter(energy, maxEnergy)
            }
        }
        item {
            StartRunButton(stringResource(R.string.start_run), stringResource(R.string.start_run_sub), onRun,
                Modifier.guideTarget("home_run"))
        }
        item {
            GlowCard(Modifier.guideTarget("home_start")) {
                Eyebrow(stringResource(R.string.home_this_week))
                // Sums the steps of the rows in the seven-day list, so a day with no row adds
                // nothing.
                Text("%,d".format(week.sumOf { it.steps }), color = snow, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton(stringResource(R.string.home_view_analytics), onAnalytics, Modifier.weight(1f))
                    GhostButton(stringResource(R.string.home_view_details), onItems, Modifier.weight(1f))
                }
            }
        }
    }
}
