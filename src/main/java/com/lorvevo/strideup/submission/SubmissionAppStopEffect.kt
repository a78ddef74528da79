/*
 * Calls the view model's background() whenever the lifecycle stops or the effect leaves
 * composition.
 */
package com.lorvevo.strideup.submission

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

private fun LifecycleStartStopEffectScope.submissionAppStopEffect(
    viewModel: SubmissionViewModel,
): LifecycleStopOrDisposeEffectResult = onStopOrDispose { viewModel.background() }
