/*
 * Shows a welcome button that runs store.welcome() through viewModel.action.
 */
package com.lorvevo.strideup.submission

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun SubmissionAppWelcomeButton(
    viewModel: SubmissionViewModel,
    busy: State<Boolean>,
) {
    // Reading busy.value here makes the button recompose, so it stays disabled while busy is true.
    Button(
        onClick = { viewModel.action { viewModel.store.welcome() } },
        enabled = !busy.value,
    ) {
        Text("Welcome +50 XP")
    }
}
