/*
 * Shows the run controls as an item in a lazy list. Before a session is active, it shows one start
 * button that either starts WalkSessionService or first asks for missing step permissions. Once
 * the session is active, it shows a row of pause/resume, lap and finish buttons. Session state is
 * read through runSession(sessionState) and laps through runLaps(lapsState). Service commands go
 * straight to WalkSessionService with context, while laps go through viewModel.recordLap. The
 * values running and distanceKm are plain constructor values, not State.
 */
package com.lorvevo.strideup.ui.screens.walk

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.service.RunLap
import com.lorvevo.strideup.service.WalkSessionService
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.StepPermissions
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.StartRunButton
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt

internal class RunControlsItem(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val sessionState: State<WalkSessionState>,
    private val viewModel: WalkViewModel,
    private val running: Boolean,
    private val distanceKm: Double,
    private val lapsState: State<List<RunLap>>,
) {
    /**
     * This must be called from inside a LazyItemScope, such as a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Only the start button shows while isActive is false. The pause, lap and finish controls
        // appear only while it is true.
        if (!runSession(sessionState).isActive) {
            // Permissions are checked again on each click. With none missing, the service starts
            // at once. Otherwise the missing ones go to permissionLauncher, and this click does
            // not start the service.
            StartRunButton(
                label = stringResource(R.string.start_run),
                sub = stringResource(R.string.start_run_sub),
                onClick = {
                    val missingPermissions = StepPermissions.missing(context)
                    if (missingPermissions.isEmpty()) WalkSessionService.start(context)
                    else permissionLauncher.launch(missingPermissions)
                },
            )
        } else {
            // Weights 1, 1 and 1.15 split the width left after the two 9 dp gaps. The finish
            // button gets about 36% (1.15 / 3.15) and the other two about 32% each. Lap example:
            // with the last lap at 1.20 km, the lap button enables only once distanceKm exceeds
            // 1.25. With no laps yet, it needs more than 0.05 km.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // isPaused sets the label, the action and the colour together. When paused, the
                // button shows the resume label in volt and calls resume. Otherwise it shows the
                // pause label in silver and calls pause.
                GhostButton(
                    text = if (runSession(sessionState).isPaused) stringResource(R.string.cd_resume) else stringResource(R.string.cd_pause),
                    onClick = {
                        if (runSession(sessionState).isPaused) WalkSessionService.resume(context)
                        else WalkSessionService.pause(context)
                    },
                    modifier = Modifier.weight(1f),
                    color = if (runSession(sessionState).isPaused) volt else silver,
                )
                // A new lap is allowed only after at least 50 m past the previous one.
                LapButton(
                    label = stringResource(R.string.run_lap),
                    onClick = { viewModel.recordLap() },
                    modifier = Modifier.weight(1f),
                    enabled = running &&
                        distanceKm > (runLaps(lapsState).lastOrNull()?.km ?: 0.0) + 0.05,
                )
                // Finish sends stop to the service directly rather than through viewModel.
                VoltButton(
                    text = stringResource(R.string.run_finish),
                    onClick = { WalkSessionService.stop(context) },
                    modifier = Modifier.weight(1.15f),
                )
            }
        }
    }
}
