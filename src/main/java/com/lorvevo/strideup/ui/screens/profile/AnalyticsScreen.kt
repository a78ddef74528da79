/*
 * Renders a step-analytics page. The five view-model flows are collected as lifecycle-aware State
 * and passed into the items of one lazy column, in a fixed order. The week chart and the stat grid
 * each rebuild the same seven-day window ending today from the system clock, so they agree only
 * when both compose on the same day. Recent walk sessions get either a placeholder card or a
 * divided list of rows.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.local.DailyStepsEntity
import com.lorvevo.strideup.data.local.WalkSessionEntity
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.Eyebrow
import com.lorvevo.strideup.ui.components.HairlineDivider
import com.lorvevo.strideup.ui.components.IconSquare
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import com.lorvevo.strideup.ui.theme.VoltDeep
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Built once at top level. The zone is needed because an Instant has no calendar fields of its
 * own, and without one, formatting the Instant from a session start time would fail.
 */
private val sessionTimeFormatter =
    DateTimeFormatter.ofPattern("M.d HH:mm")
        .withZone(ZoneId.systemDefault())

/**
 * Analytics detail page: the last seven days as a bar chart against the goal,
 * summary stats and the most recent walk sessions. Distance is steps × 76.2 cm.
 */
@Composable
fun AnalyticsScreen(
    onBack: () -> Unit = {},
    model: AnalyticsViewModel = viewModel(factory = AnalyticsViewModel.Factory),
) {
    // The State holders are passed to the items as they are, not unwrapped to values, so each item
    // does its own reading of the current value.
    val week = model.week.collectAsStateWithLifecycle()
    val lifetime = model.lifetimeSteps.collectAsStateWithLifecycle()
    val month = model.monthSteps.collectAsStateWithLifecycle()
    val goal = model.goal.collectAsStateWithLifecycle()
    val sessions = model.sessions.collectAsStateWithLifecycle()

    // The five items always appear in this order: back control, week chart, stats, section heading
    // and recent sessions.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { AnalyticsBackItem(onBack) }
        item { AnalyticsWeekItem(week, goal) }
        item { AnalyticsStatsItem(week, goal, month, lifetime) }
        item { Eyebrow(stringResource(R.string.analytics_recent_runs)) }
        item { AnalyticsRecentItem(sessions) }
    }
}

@Composable
internal fun WeekChartCard(week: List<DailyStepsEntity>, goal: Int) {
    // Uses the default time zone's current date. The window holds the seven epoch days ending
    // today, oldest first; for example, today 19000 gives 18994 through 19000.
    val today = LocalDate.now().toEpochDay()
    val days = (0..6).map { today - 6 + it }
    // If two entries share an epochDay, the later one wins. Entries outside the window are skipped
    // when summing over days, but they still count toward maxSteps below.
    val byDay = week.associateBy { it.epochDay }
    // Summed as Long so a week of large counts cannot overflow Int. A day with no entry adds 0.
    val total = days.sumOf { (byDay[it]?.steps ?: 0).toLong() }
    // Including the goal keeps the goal line inside the chart, and the floor of 1 prevents
    // dividing by zero. For example, a best day of 8,000 with a goal of 10,000 scales to 10,000,
    // which puts the goal line at the top.
    val maxSteps = maxOf(week.maxOfOrNull { it.steps } ?: 0, goal, 1)

    GlowCard(
        contentPadding = PaddingValues(18.dp),
        elevation = 12.dp,
        glow = true,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Eyebrow(stringResource(R.string.analytics_week))
                Text(
                    "%,d".format(total),
                    color = snow,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-1.2).sp,
                )
            }
            Text(stringResource(R.string.home_daily_goal, "%,d".format(goal)), color = slate, fontSize = 10.sp,
                modifier = Modifier.padding(bottom = 6.dp))
        }

        Box(modifier = Modifier.fillMaxWidth().height(150.dp)) {
            Row(
                modifier = Modifier.matchParentSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Bars and the day labels below walk the same days list with the same weight and 8
                // dp spacing, so each label sits under its bar.
                days.forEach { epochDay ->
                    val s = byDay[epochDay]?.steps ?: 0
                    // The minimum of 0.04 leaves a visible stub for days with zero steps. For
                    // example, 2,500 of 10,000 fills a quarter of the height.
                    val fraction = (s.toFloat() / maxSteps).coerceIn(0.04f, 1f)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(fraction)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (epochDay == today) volt
                                else volt.copy(alpha = 0.30f),
                            ),
                    )
                }
            }
            // Dashed goal line.
            Canvas(modifier = Modifier.matchParentSize()) {
                // Canvas y grows downward, so the fraction is flipped. A goal equal to maxSteps
                // draws at y = 0, and the clamp keeps a negative goal on the bottom edge.
                val y = size.height * (1f - (goal.toFloat() / maxSteps).coerceIn(0f, 1f))
                drawLine(
                    color = VoltDeep.copy(alpha = 0.85f),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Day names use the default locale's narrow form. Today's label is drawn on a filled
            // circle in place of plain text.
            days.forEach { epochDay ->
                val dow = LocalDate.ofEpochDay(epochDay).dayOfWeek
                    .getDisplayName(TextStyle.NARROW, Locale.getDefault())
                val isToday = epochDay == today
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isToday) {
                        Box(
                            modifier = Modifier.size(17.dp).background(volt, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(dow, color = night, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        Text(dow, color = slate, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

@Composable
internal fun StatGridCard(
    week: List<DailyStepsEntity>,
    goal: Int,
    month: Long,
    lifetime: Long,
) {
    val today = LocalDate.now().toEpochDay()
    val days = (0..6).map { today - 6 + it }
    val byDay = week.associateBy { it.epochDay }
    val total = days.sumOf { (byDay[it]?.steps ?: 0).toLong() }
    // Integer division by a fixed 7, even when days are missing; for example, 45,000 steps gives
    // 6,428.
    val avg = total / 7
    // Taken from the whole week list, not only the entries that fall inside the seven-day window.
    val best = week.maxOfOrNull { it.steps } ?: 0
    val met = days.count { d ->
        val e = byDay[d]
        // A day's stored goal is used when it is positive, otherwise the current goal. A day with
        // no entry never counts as met.
        val g = if (e != null && e.goal > 0) e.goal else goal
        e != null && e.steps >= g
    }
    // Whole-number percent rounded down; for example, 3 met days gives 42.
    val rate = met * 100 / 7
    // Assumes 0.762 m per step. For example, 10,000 steps is 7.62 km.
    val distanceKm = month * 0.762 / 1000

    GlowCard(
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 18.dp),
        elevation = 16.dp,
    ) {
        StatGridCardContent(avg, best, rate, distanceKm, lifetime)
    }
}

@Composable
internal fun RecentRunsCard(sessions: List<WalkSessionEntity>) {
    // An empty list shows a single message card and returns early, so the list card is never
    // built.
    if (sessions.isEmpty()) {
        GlowCard(contentPadding = PaddingValues(26.dp)) {
            Text(
                stringResource(R.string.analytics_no_runs),
                color = slate,
            )
        }
        return
    }
    GlowCard(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        elevation = 0.dp,
    ) {
        // Shows at most the first five sessions in the order given, with a divider between rows
        // but not before the first.
        sessions.take(5).forEachIndexed { index, s ->
            if (index > 0) HairlineDivider()
            SessionRow(s)
        }
    }
}

@Composable
private fun SessionRow(s: WalkSessionEntity) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconSquare(
            icon = Icons.AutoMirrored.Filled.DirectionsWalk,
            size = 38.dp,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // startedAt is read as epoch milliseconds and shown as month.day hour:minute.
            Text(
                sessionTimeFormatter.format(Instant.ofEpochMilli(s.startedAt)),
                color = snow,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Minutes are not folded into hours, so 3,725 seconds shows as "62:05".
            Text(
                "%02d:%02d · ".format(s.durationSec / 60, s.durationSec % 60) +
                    stringResource(R.string.notification_steps, s.steps),
                color = slate,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Points are shown with a leading plus, two decimals and the default locale's grouping,
        // for example "+1,234.50".
        Text(
            "+%,.2f".format(s.pointsEarned),
            color = volt,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
