/*
 * Renders a row for stepping a goal distance in kilometres down or up, with the current value
 * shown between two StepperButtons. Each press works out a new value from runGoalKm(goalKmState)
 * and passes it to viewModel.setGoalKm. The number shown also comes from goalKmState, not from a
 * local copy.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.lorvevo.strideup.ui.theme.snow

/** - + 스테퍼. */
internal class GoalStepperRow(
    private val viewModel: WalkViewModel,
    private val goalKmState: State<Double>,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StepperButton(
                "−",
                {
                    // Above 42 the value snaps down to 42.0, so 42.2 becomes 42.0. After that each
                    // press takes off 0.5, so 42.0 becomes 41.5.
                    viewModel.setGoalKm(
                        if (runGoalKm(goalKmState) > 42) 42.0 else runGoalKm(goalKmState) - 0.5,
                    )
                },
            )
            // One decimal place is shown, so a goal of 42.2 reads "42.2 km" and a goal of 5 reads
            // "5.0 km".
            Text("%.1f km".format(runGoalKm(goalKmState)), color = snow, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            StepperButton(
                "+",
                {
                    // At 42 or more the value pins at 42.2. Pressing from 41.5 gives 42.0, then
                    // 42.2, and further presses stay at 42.2.
                    viewModel.setGoalKm(
                        if (runGoalKm(goalKmState) >= 42) 42.2 else runGoalKm(goalKmState) + 0.5,
                    )
                },
            )
        }
    }
}
