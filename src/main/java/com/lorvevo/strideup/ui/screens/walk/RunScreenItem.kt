/*
 * Renders a three-by-three grid of live workout metrics inside a GlowCard, built from values fixed
 * when a RunScreenItem is constructed plus a State holding the walk session. Each row places three
 * MetricCell entries side by side, and hairline dividers separate the rows. Each cell gets a
 * display string, with "—" shown where data is absent, and a fill ratio formed by dividing the raw
 * value by a fixed ceiling. Reading sessionState.value during composition makes the card recompose
 * on session updates, while the other constructor values stay fixed for the life of the instance.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.R
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.HairlineDivider
import com.lorvevo.strideup.ui.theme.alert
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt

/**
 * Holds a snapshot of metrics, and only sessionState is read live, so the other values change on
 * screen only when a new instance is composed.
 */
internal class RunScreenItem(
    private val hr: Int?,
    private val segments: List<LapSegment>,
    private val currentPaceSec: Long?,
    private val cadence: Int,
    private val calories: Double,
    private val sessionState: State<WalkSessionState>,
    private val speed: Double,
    private val elevationM: Int,
) {
    /**
     * Composes the card, and must be called from a composable context because it resolves string
     * resources.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Buckets heart rate into a labelled zone with a colour: 119 bpm is recovery in silver,
        // 120 to 149 is aerobic in volt, and 150 and up is anaerobic in alert. A null reading
        // yields no zone, so the HR cell shows no tag and falls back to volt.
        val hrZone = when {
            hr == null -> null
            hr < 120   -> stringResource(R.string.hr_zone_recovery) to silver
            hr < 150   -> stringResource(R.string.hr_zone_aerobic)  to volt
            else       -> stringResource(R.string.hr_zone_anaerobic) to alert
        }
        // Uses the latest lap's pace only when it is positive, so an empty list, a null pace or a
        // zero pace all show "—".
        val lastSec = segments.lastOrNull()?.paceSec?.takeIf { it > 0L }

        GlowCard(contentPadding = PaddingValues(14.dp)) {
            // ── Row 1: pace | lap split | HR ─────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Current pace shows "—" when unknown, and paceFraction receives the nullable
                // value directly.
                MetricCell(
                    icon = Icons.Filled.Timer,
                    name = stringResource(R.string.stat_pace),
                    value = currentPaceSec?.let { formatPace(it) } ?: "—",
                    fill = paceFraction(currentPaceSec),
                )
                MetricCell(
                    icon = Icons.Filled.Flag,
                    name = stringResource(R.string.run_lap_split),
                    value = lastSec?.let { formatPace(it) } ?: "—",
                    fill = paceFraction(lastSec),
                )
                // Fill is heart rate over 190, so 171 bpm gives 0.9, and a missing reading counts
                // as 0.
                MetricCell(
                    icon = Icons.Filled.Favorite,
                    name = stringResource(R.string.stat_hr),
                    value = hr?.toString() ?: "—",
                    unit = "bpm",
                    tag = hrZone?.first,
                    tagColor = hrZone?.second ?: volt,
                    fill = (hr ?: 0) / 190f,
                )
            }

            HairlineDivider()

            // ── Row 2: cadence | calories | steps ───────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cadence text stays "—" until the session has elapsed time, but its fill is still
                // computed from the raw cadence, so 180 spm over 200 gives 0.9.
                MetricCell(
                    icon = Icons.AutoMirrored.Filled.DirectionsRun,
                    name = stringResource(R.string.stat_cadence),
                    value = if (sessionState.value.elapsedSec > 0) "%d".format(cadence) else "—",
                    unit = "spm",
                    fill = cadence / 200f,
                )
                // Calories are shown rounded to whole numbers with locale grouping, so 1234.6
                // becomes "1,235", and fill is measured against 600 kcal.
                MetricCell(
                    icon = Icons.Filled.LocalFireDepartment,
                    name = stringResource(R.string.stat_calories),
                    value = "%,.0f".format(calories),
                    unit = "kcal",
                    fill = (calories / 600.0).toFloat(),
                )
                // Steps fill against 10,000, so 7,500 steps gives 0.75.
                MetricCell(
                    icon = Icons.AutoMirrored.Filled.DirectionsWalk,
                    name = stringResource(R.string.stat_steps),
                    value = "%,d".format(sessionState.value.steps),
                    fill = sessionState.value.steps / 10_000f,
                )
            }

            HairlineDivider()

            // ── Row 3: speed | elevation | total time ───────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Speed shows one decimal once time has elapsed, and fill is measured against 15
                // km/h, so 12 km/h gives 0.8.
                MetricCell(
                    icon = Icons.Filled.Speed,
                    name = stringResource(R.string.stat_speed),
                    value = if (sessionState.value.elapsedSec > 0) "%.1f".format(speed) else "—",
                    unit = "km/h",
                    fill = (speed / 15.0).toFloat(),
                )
                // Elevation fill is measured against 250 m, so 125 m gives 0.5.
                MetricCell(
                    icon = Icons.Filled.Terrain,
                    name = stringResource(R.string.run_elevation),
                    value = "%d".format(elevationM),
                    unit = "m",
                    fill = elevationM / 250f,
                )
                // Total time fill reaches 1.0 at 3600 seconds, so 1800 seconds gives 0.5.
                MetricCell(
                    icon = Icons.Filled.Schedule,
                    name = stringResource(R.string.run_total_time),
                    value = formatDuration(sessionState.value.elapsedSec),
                    fill = sessionState.value.elapsedSec / 3600f,
                )
            }
        }
    }
}
