/*
 * Shows a full-width button that resumes a pending account deletion, labelled from the pending
 * AccountDeletion and disabled while busy is true.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * remember(vm) keeps one ResumeDeletionAction per view model across recompositions, and a new vm
 * gets a new action. The label comes from DeletionRecoveryButtonLabel(pending), invoked with the
 * button's row scope.
 */
@Composable
internal fun LazyItemScope.DeletionRecoveryResumeItem(
    vm: ServiceViewModel,
    busy: State<Boolean>,
    pending: AccountDeletion,
) {
    // Disabled while busy is true, so repeated taps cannot call resumeDeletion again until busy
    // clears.
    Button(
        onClick = remember(vm) { ResumeDeletionAction(vm) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) { DeletionRecoveryButtonLabel(pending)(this) }
}
