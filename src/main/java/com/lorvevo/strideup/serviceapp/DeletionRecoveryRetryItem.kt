/*
 * Shows an outlined full-width button that retries account deletion with the typed password, then
 * clears the password state.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.DeletionRecoveryRetryItem(
    vm: ServiceViewModel,
    password: MutableState<String>,
    busy: State<Boolean>,
) {
    // Enabled only when not busy and the password has a non-whitespace character, so "   " keeps
    // it disabled. retryDeletion gets the value read before the reset, so clearing does not change
    // what was submitted.
    OutlinedButton(
        onClick = {
            vm.retryDeletion(password.value)
            // The password is not kept once it has been submitted.
            password.value = ""
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && password.value.isNotBlank(),
    ) { Text("삭제 다시 시도") }
}
