/*
 * Shows the events tab and pays event rewards. EventsViewModel loads the claimed event ids from
 * shared preferences and exposes them as a state flow, together with the reward balance and the
 * step total of the last seven days. EventsScreen collects these flows and builds a lazy list
 * whose sections depend on the selected chip. A claim tap calls claim, which runs claimOnce under
 * a mutex, credits the reward repository, records the id in memory and in preferences, and posts a
 * string resource to message. The screen then shows that message as a toast and clears it.
 */
package com.lorvevo.strideup.ui.screens.events

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
import com.lorvevo.strideup.data.repo.Events
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The events: each pays its reward once, when finished; the claimed ones are kept across restarts. */
class EventsViewModel(private val context: Context) : ViewModel() {
    /**
     * Preferences file that holds the set of claimed ids under KEY; it is read once here and
     * written back after each successful claim.
     */
    private val stored = context.getSharedPreferences("events", Context.MODE_PRIVATE)
    /**
     * Seeded from disk so that events already claimed stay claimed after a restart, and orEmpty
     * covers a null set. Each claim replaces the value with a new set instead of changing the old
     * one.
     */
    private val claimedIds = MutableStateFlow(stored.getStringSet(KEY, emptySet()).orEmpty())
    /**
     * Serialises claimOnce so that two quick taps on the same event cannot both pass the claimed
     * check and credit the reward twice.
     */
    private val lock = Mutex()
    /**
     * Fixed when the ViewModel is created, so the seven-day window does not move past midnight
     * while the ViewModel lives.
     */
    private val today = LocalDate.now().toEpochDay()

    val claimed: StateFlow<Set<String>> = claimedIds.asStateFlow()
    val balance = ServiceLocator.rewardRepository.balance.stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)
    /**
     * Inclusive range of seven epoch days: today 19000 gives 18994..19000. Each day's steps are
     * widened to Long before summing.
     */
    val weekSteps: StateFlow<Long> = ServiceLocator.database.dailyStepsDao().observeRange(today - 6, today)
        .map { days -> days.sumOf { it.steps.toLong() } }.stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    /** The message of the last claim, until it is shown. */
    val message = MutableStateFlow<Int?>(null)

    /**
     * The caller gets no result back; the outcome reaches the UI only through message, as
     * toast_claimed on Success and toast_not_finished for any other result.
     */
    fun claim(event: Events, progress: Float) {
        viewModelScope.launch {
            val result = claimOnce(event, progress)
            message.value = if (result is ClaimResult.Success) R.string.toast_claimed else R.string.toast_not_finished
        }
    }

    /**
     * Returns NotFinished both when progress is below 1 and when the id is already claimed, so a
     * repeat claim reads the same as an unfinished one. The credit runs before the id is recorded,
     * so if credit throws, the set and preferences stay unchanged. Progress 0.99 is refused, while
     * 1.0 pays event.reward.
     */
    private suspend fun claimOnce(event: Events, progress: Float): ClaimResult = lock.withLock {
        if (progress < 1f || event.id in claimedIds.value) return@withLock ClaimResult.NotFinished
        ServiceLocator.rewardRepository.credit("EARN_EVENT", event.reward, event.id)
        claimedIds.value = claimedIds.value + event.id
        // apply writes to disk asynchronously, but the in-memory set is already updated, so the UI
        // sees the claim at once.
        stored.edit().putStringSet(KEY, claimedIds.value).apply()
        ClaimResult.Success(event.reward)
    }

    companion object {
        private const val KEY = "claimed"
        /**
         * Builds the ViewModel with the context from ServiceLocator.appContext, not with the
         * screen's context.
         */
        val Factory = viewModelFactory { initializer { EventsViewModel(ServiceLocator.appContext) } }
    }
}

@Composable
internal fun TotalRewardsCard(balance: Double) {
    Column(horizontalAlignment = Alignment.End) {
        Text(stringResource(R.string.events_total_rewards), color = slate, fontSize = 9.sp)
        // Grouped with no decimals in the default locale, so 12345.6 prints as 12,346 SUP.
        Text("%,.0f SUP".format(balance), color = volt, fontSize = 13.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Whole days until endsAt in epoch millis, truncated: 1.9 days left gives 1, and an end already
 * past gives 0.
 */
private fun daysLeft(endsAt: Long) = ((endsAt - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0)

@Composable
internal fun FeaturedCampaign(endsAt: Long, claimed: Boolean, onClaim: () -> Unit) {
    GlowCard(glow = true) {
        Text(stringResource(R.string.events_featured), color = volt, fontSize = 11.sp, fontWeight = FontWeight.Black)
        Text(stringResource(R.string.events_season), color = snow, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(stringResource(R.string.events_campaign_desc), color = silver, fontSize = 12.sp)
        Text(stringResource(R.string.events_ends_in, daysLeft(endsAt)), color = slate, fontSize = 11.sp)
        // Once the campaign is claimed, a label replaces the button, so this card offers no
        // further claim.
        if (claimed) Text(stringResource(R.string.events_claimed), color = volt, fontWeight = FontWeight.Bold)
        else VoltButton(stringResource(R.string.events_claim), onClaim, Modifier.fillMaxWidth())
    }
}

@Composable
internal fun EventCard(
    event: Events,
    tag: String,
    title: String,
    desc: String,
    progress: Float,
    progressText: String,
    rewardText: String,
    claimed: Boolean,
    onClaim: () -> Unit,
    timeLeft: Long = 0L,
    actions: @Composable () -> Unit = {},
) {
    GlowCard(highlighted = claimed) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tag, Modifier.weight(1f), color = volt, fontSize = 10.sp, fontWeight = FontWeight.Black)
            Text("$rewardText SUP", color = volt, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(title, color = snow, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(desc, color = silver, fontSize = 12.sp)
        BarMeter(progress, height = 6.dp)
        Text(progressText, color = slate, fontSize = 11.sp)
        // timeLeft is handed to daysLeft as an end time in epoch millis; the default of 0 hides
        // this line.
        if (timeLeft > 0) Text(stringResource(R.string.events_ends_in, daysLeft(timeLeft)), color = slate, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (claimed) Text(stringResource(R.string.events_claimed), color = volt, fontWeight = FontWeight.Bold)
            else VoltButton(stringResource(R.string.events_claim), onClaim)
            actions()
        }
    }
}

/** The events tab: the featured campaign, the weekly, limited and mission events, and the invite to share. */
@Composable
fun EventsScreen(onOpenNotifications: () -> Unit, viewModel: EventsViewModel = viewModel(factory = EventsViewModel.Factory)) {
    val context = LocalContext.current
    val balance = viewModel.balance.collectAsStateWithLifecycle()
    val claimed = viewModel.claimed.collectAsStateWithLifecycle()
    val weekSteps = viewModel.weekSteps.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // Index of the selected chip: 0 is all, and 1 to 3 follow the order of chips. rememberSaveable
    // keeps it across configuration changes.
    val selectedChip = rememberSaveable { mutableIntStateOf(0) }
    val chips = listOf(
        stringResource(R.string.chip_all_events), stringResource(R.string.chip_challenges),
        stringResource(R.string.chip_events), stringResource(R.string.chip_missions),
    )
    // Keyed on the message: a non-null value shows a toast and is then cleared, so the same id can
    // be posted again. The null that follows relaunches the effect without a toast.
    LaunchedEffect(message) {
        message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        viewModel.message.value = null
    }
    // The week ends at Monday's midnight, local time.
    val weekEnd = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Opens a plain-text share chooser with no title, started from the composition's context.
    val shareInvite = {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_subject))
            .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_text))
        context.startActivity(Intent.createChooser(send, null))
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        collapsableHeader(balance, onOpenNotifications)
        // This header gets weekEnd plus eleven days, in milliseconds, as its end time.
        collapsableHeader(weekEnd + 11 * 86_400_000L, claimed, viewModel)
        collapsableHeader(chips, selectedChip)
        val chip = selectedChip.intValue
        // Each section is emitted only for chip 0 or for its own index.
        if (chip == 0 || chip == 1) {
            // Weekly progress against 80,000 steps, capped at 1: 40,000 steps gives 0.5 and
            // 100,000 gives 1.
            item { EventsStepSurgeItem((weekSteps.value / 80_000f).coerceAtMost(1f), viewModel, weekSteps, claimed)(this) }
        }
        if (chip == 0 || chip == 2) item { EventsNightQuestItem(viewModel, weekEnd, claimed)(this) }
        if (chip == 0 || chip == 3) item { EventsReferItem(viewModel, claimed, shareInvite)(this) }
    }
}
