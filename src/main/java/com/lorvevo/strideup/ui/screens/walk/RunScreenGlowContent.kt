/*
 * Shows a run's progress as one row of three parts: distance covered on the left, a 150 dp
 * NeonRing in the middle, and remaining distance plus a projected finish time on the right. The
 * class is itself a composable function type taking a ColumnScope, so a caller builds it with
 * current values and invokes it with a scope. distanceKm and running are plain values fixed at
 * construction. goalKm and session are State objects whose .value is read during composition, so
 * changes to them are picked up when this recomposes.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.components.NeonRing
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

internal class RunScreenGlowContent(
    private val distanceKm: Double,
    private val running: Boolean,
    private val goalKm: State<Double>,
    private val session: State<WalkSessionState>,
    private val showGoalDialog: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both side columns use weight(1f), so they split equally whatever width is left
            // beside the fixed-size ring.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(stringResource(R.string.stat_distance), fontSize = 10.sp, color = slate)
                // Always shows two decimals, e.g. 3.456 becomes "3.46"; maxLines = 1 keeps larger
                // values from wrapping inside the narrow column.
                Text(
                    "%.2f".format(distanceKm), fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold, color = snow, letterSpacing = (-0.5).sp,
                    maxLines = 1
                )
                Text("km", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = volt)
            }

            // Progress is distance over goal, e.g. 2.5 of 5.0 km gives 0.5; this value is not
            // clamped, so 6.0 of 5.0 gives 1.2. A goal of zero or less gives 0f, which avoids
            // dividing by zero.
            NeonRing(
                progress = if (goalKm.value > 0)
                    (distanceKm / goalKm.value).toFloat()
                else 0f,
                modifier = Modifier.size(150.dp),
                thickness = 9.dp,
                trackAlpha = if (running) 0.20f else 0.12f,
            ) { RunStatsContent(session, showGoalDialog, goalKm)() }

            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End
            ) {
                Text(stringResource(R.string.run_remaining), fontSize = 10.sp, color = slate)
                // Remaining distance is clamped at zero after the goal is passed, e.g. goal 5.0
                // and distance 5.3 shows "0.00".
                Text(
                    "%.2f".format(maxOf(goalKm.value - distanceKm, 0.0)), fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold, color = snow, letterSpacing = (-0.5).sp,
                    maxLines = 1
                )
                Text("km", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = volt)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.run_eta), fontSize = 10.sp, color = slate)
                // Projected time to reach the goal at the current average pace.
                Text(
                    text = if (distanceKm < 0.05 || session.value.elapsedSec <= 0) "—"
                    else {
                        // For example, 600 s over 2 km gives 300 s/km, and a 5 km goal then gives
                        // 1500 s for formatDuration; this is the total time from the start, not
                        // the time left.
                        val secPerKm = session.value.elapsedSec / distanceKm
                        formatDuration((secPerKm * goalKm.value).toLong())
                    },
                    fontSize = 13.sp, fontWeight = FontWeight.Bold, color = volt,
                )
            }
        }
    }
}
