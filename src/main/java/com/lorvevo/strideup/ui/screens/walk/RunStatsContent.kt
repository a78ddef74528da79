/*
 * Shows a compact run summary: an icon and label, the session's elapsed time in large type, and a
 * tappable goal row with the target distance in kilometres. The state handles come from the caller
 * and are read inside invoke, so the content recomposes when the session or goal changes. Tapping
 * the goal row only sets showGoalDialog to true; showing and dismissing the dialog is left to
 * whoever owns that flag.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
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
import com.lorvevo.strideup.ui.components.quietClickable
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

/**
 * Takes State handles rather than plain values, so each read happens during composition and is
 * tracked.
 */
internal class RunStatsContent(
    private val session: State<WalkSessionState>,
    private val showGoalDialog: MutableState<Boolean>,
    private val goalKm: State<Double>
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The null content description marks this icon as decorative for accessibility
            // services.
            Icon(Icons.AutoMirrored.Filled.DirectionsRun, null, modifier = Modifier.size(14.dp), tint = volt)
            Text(stringResource(R.string.run_total_time), color = slate, fontSize = 9.sp)
            Text(
                formatDuration(session.value.elapsedSec),
                color = snow, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp
            )
            // The tap target is the whole row, covering both the goal text and the edit icon.
            Row(
                modifier = Modifier.quietClickable { showGoalDialog.value = true },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // "%.2f" always gives two decimals, so 5.0 shows as "5.00". Without an explicit
                // Locale, String.format uses the default one, so the separator may be a comma.
                Text(
                    stringResource(
                        R.string.run_goal_label,
                        String.format("%.2f", goalKm.value)
                    ),
                    color = silver, fontSize = 10.sp
                )
                Icon(Icons.Filled.Edit, null, modifier = Modifier.size(14.dp), tint = volt)
            }
        }
    }
}
