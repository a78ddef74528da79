/*
 * Hosts the snackbars of the given SnackbarHostState, so messages shown through that state appear
 * in this slot.
 */
package com.lorvevo.strideup.submission

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SubmissionSnackbarSlot(snack: SnackbarHostState) {
    SnackbarHost(hostState = snack)
}
