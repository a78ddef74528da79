/*
 * Draws the run screen together with its small building blocks: duration and pace text, the pace
 * bar fraction, metric cells, lap buttons and stepper buttons. RunScreen collects WalkViewModel's
 * flows. On each recomposition it derives distance, lap segments, pace, cadence, calories, speed
 * and the reward estimate from the current session snapshot, then lays them out as LazyColumn
 * items. The permission launcher is handed to the controls item, and its callback starts
 * WalkSessionService only when StepPermissions reports nothing missing. The goal dialog is driven
 * by a local flag.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.domain.RunVerdict
import com.lorvevo.strideup.service.RunLap
import com.lorvevo.strideup.service.WalkSessionService
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.StepPermissions
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.IconSquare
import com.lorvevo.strideup.ui.theme.carbonHigh
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

/** One lap's distance and its pace in seconds a kilometre. */
data class LapSegment(val index: Int, val km: Double, val paceSec: Long)

/**
 * Each helper returns state.value. Called during composition, that read subscribes the caller to
 * the State.
 */
internal fun runSession(state: State<WalkSessionState>) = state.value
internal fun runLaps(state: State<List<RunLap>>) = state.value
internal fun runGoalKm(state: State<Double>) = state.value

/** h:mm:ss, or m:ss under an hour. */
internal fun formatDuration(seconds: Long): String {
    // Negative input counts as zero. 3725 gives 1:02:05, 125 gives 2:05 and -5 gives 0:00.
    val s = seconds.coerceAtLeast(0)
    // Minutes are unpadded below an hour but zero-padded within an hour, so 3600 s is 1:00:00.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** A pace as m'ss". */
internal fun formatPace(secPerKm: Long): String = "%d'%02d\"".format(secPerKm / 60, secPerKm % 60)

/** How full a pace bar is: 3'00" fills it, 12'00" and slower leave it empty. */
internal fun paceFraction(secPerKm: Long?): Float =
    if (secPerKm == null || secPerKm <= 0) 0f else ((720f - secPerKm) / 540f).coerceIn(0f, 1f)

@Composable
internal fun RowScope.MetricCell(
    icon: ImageVector,
    name: String,
    value: String,
    unit: String? = null,
    tag: String? = null,
    tagColor: Color = volt,
    fill: Float = 0f,
) {
    // weight(1f) gives every cell in the row an equal share of the width.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(icon, contentDescription = null, tint = slate, modifier = Modifier.size(12.dp))
            Text(name, color = slate, fontSize = 10.sp)
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(value, color = snow, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            // The unit and tag texts are left out entirely when they are null.
            unit?.let { Text(it, color = silver, fontSize = 9.sp) }
        }
        tag?.let { Text(it, color = tagColor, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
        // fill defaults to 0f, which leaves the bar empty.
        BarMeter(fill, height = 3.dp)
    }
}

@Composable
internal fun LapButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Besides disabling clicks, enabled = false turns the label slate.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label, color = if (enabled) volt else slate) }
}

@Composable
internal fun StepperButton(text: String, onClick: () -> Unit) {
    // A circular surface around a 44 dp text box, with the text centred horizontally.
    Surface(onClick = onClick, shape = CircleShape, color = carbonHigh) {
        Text(text, Modifier.size(44.dp).background(Color.Transparent), color = volt, fontSize = 24.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    }
}

/** The run: the distance ring, the controls, the live figures, energy and the last run's summary. */
@Composable
fun RunScreen(onBack: () -> Unit, onOpenCourses: () -> Unit, viewModel: WalkViewModel = viewModel(factory = WalkViewModel.Factory)) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle pauses each collection while the screen's lifecycle is below
    // STARTED.
    val session = viewModel.session.collectAsStateWithLifecycle()
    val goalKm = viewModel.goalKm.collectAsStateWithLifecycle()
    val energy = viewModel.energy.collectAsStateWithLifecycle()
    val xpBoosted = viewModel.xpBoosted.collectAsStateWithLifecycle()
    val laps = viewModel.laps.collectAsStateWithLifecycle()
    val maxEnergy by viewModel.maxEnergy.collectAsStateWithLifecycle()
    val courseName by viewModel.courseName.collectAsStateWithLifecycle()
    // This uses plain remember, so the dialog flag is lost when the activity is recreated.
    val showGoalDialog = remember { mutableStateOf(false) }
    // Once the user has granted what was asked, the run starts.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The callback ignores the grant map and re-reads the permissions. A partial grant
        // therefore starts nothing.
        if (StepPermissions.missing(context).isEmpty()) WalkSessionService.start(context)
    }

    val s = session.value
    // Distance comes from the service's helper, applied to this snapshot.
    val distanceKm = WalkSessionService.distanceKm(s)
    // running is false both while paused and before a run, and it sets the title colour.
    val running = s.isActive && !s.isPaused
    val hours = s.elapsedSec / 3600.0
    // Laps hold cumulative distance, so each segment subtracts the previous lap's km. Laps at 1.0
    // and 2.5 km, with splitSec 480 on the second, give a 1.5 km segment at 320 s/km. A segment of
    // zero length gets pace 0.
    val segments = laps.value.mapIndexed { i, lap ->
        val km = lap.km - (laps.value.getOrNull(i - 1)?.km ?: 0.0)
        LapSegment(lap.index, km, if (km > 0) (lap.splitSec / km).toLong() else 0L)
    }
    // Recomputed on every recomposition from live steps, energy, party size, verdict and the XP
    // boost, so the estimate moves during the run.
    val estimate = RewardEconomy.sessionReward(s.steps, energy.value, s.partySize, s.liveVerdict, xpBoosted.value)

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DarkIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), onBack)
                // Shows ready when no session is active, paused when one is paused, and live
                // otherwise.
                Text(
                    stringResource(if (!s.isActive) R.string.run_ready else if (s.isPaused) R.string.run_paused else R.string.run_live),
                    color = if (running) volt else snow, fontSize = 20.sp, fontWeight = FontWeight.Black,
                )
            }
        }
        // The content object is built and invoked with this item's scope in one step.
        item { RunScreenItemContent(distanceKm, running, goalKm, session, showGoalDialog)(this) }
        // The verdict card appears only during an active session whose verdict is not CLEAN.
        if (s.isActive && s.liveVerdict != RunVerdict.CLEAN) item { RunVerdictItemContent(session)(this) }
        item {
            // The controls item receives the context, the launcher, the session, the view model,
            // the running flag, the distance and the laps.
            with(RunControlsItem(context, launcher, session, viewModel, running, distanceKm, laps)) { Content() }
        }
        // The completion card needs recorded reward points and an inactive session. An active
        // session hides it even while points remain set.
        s.lastRewardPoints?.let { points -> if (!s.isActive) item { runCompleteCard(viewModel, points, session) } }
        item {
            // hr and elevation are passed as fixed null and 0. Pace is the session average and
            // stays null below 0.05 km; 600 s over 2 km gives 300 s/km. Cadence for 1800 steps
            // over 900 s is 120 a minute, and it is 0 before any time passes. Calories are 0.04
            // per step, so 5000 steps give 200. Speed is km per hour: 3 km after 0.5 h gives 6.0.
            RunScreenItem(
                hr = null, segments = segments,
                currentPaceSec = if (distanceKm >= 0.05) (s.elapsedSec / distanceKm).toLong() else null,
                cadence = if (s.elapsedSec > 0) (s.steps * 60 / s.elapsedSec).toInt() else 0,
                calories = s.steps * 0.04, sessionState = session,
                speed = if (hours > 0) distanceKm / hours else 0.0, elevationM = 0,
            ).invoke(this)
        }
        item {
            // Energy times STEPS_PER_ENERGY is truncated by toInt to a whole number for the energy
            // card.
            with(RunEnergyItem(maxEnergy, (energy.value * RewardEconomy.STEPS_PER_ENERGY).toInt(), estimate, energy, xpBoosted, session)) {
                invoke()
            }
        }
        item {
            // The transparent Surface makes the whole course card a click target that opens the
            // course hub.
            Surface(onClick = onOpenCourses, color = Color.Transparent) {
                GlowCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        IconSquare(Icons.Filled.Map)
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.run_course_info), color = slate, fontSize = 11.sp)
                            // When no course has been picked, courseName is null and the fallback
                            // string shows.
                            Text(courseName ?: stringResource(R.string.run_course_name), color = snow, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }

    // The dialog has no cancel: OK and dismissing both just hide it, and nothing set through the
    // stepper row is reverted here.
    if (showGoalDialog.value) {
        AlertDialog(
            onDismissRequest = { showGoalDialog.value = false },
            confirmButton = { TextButton(onClick = { showGoalDialog.value = false }) { Text(stringResource(R.string.common_ok)) } },
            title = { Text(stringResource(R.string.run_goal_dialog_title)) },
            text = { GoalStepperRow(viewModel, goalKm).Content() },
        )
    }
}
