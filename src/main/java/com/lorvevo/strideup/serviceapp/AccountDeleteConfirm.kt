/*
 * Draws the deletion dialog's confirm button, which sends the typed password to the view model's
 * account deletion, then empties the password and closes the dialog through the shared states.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Confirm button of the account deletion dialog. */
internal class AccountDeleteConfirm(
    private val vm: ServiceViewModel,
    private val password: MutableState<String>,
    private val delete: MutableState<Boolean>,
    private val busy: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick =
                remember(vm) {
                    {
                        // Reads password.value at click time, so the remembered lambda sends the
                        // current text before it is cleared.
                        vm.deleteAccount(password.value)
                        password.value = ""
                        delete.value = false
                    }
                },
            enabled = password.value.isNotBlank() && !busy.value,
        ) {
            Text("삭제")
        }
    }

}
