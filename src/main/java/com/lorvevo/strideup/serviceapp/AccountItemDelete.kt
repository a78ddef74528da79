/*
 * Account list item that opens the deletion dialog by setting the shared delete flag and blanking
 * the shared password; it is disabled while busy or while the live recording blocks account
 * changes.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.material3.Text
import com.lorvevo.strideup.ui.theme.alert
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Account page item that opens the account deletion dialog with an empty password. */
internal class AccountItemDelete(
    private val delete: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val busy: State<Boolean>,
    private val live: State<LiveRecording>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick =
                remember {
                    {
                        delete.value = true
                        // Blanking the password on open means no earlier text carries over into
                        // the newly shown dialog.
                        password.value = ""
                    }
                },
            enabled = !busy.value &&
                !live.value.blocksAccountChange,
        ) {
            Text("계정 삭제", color = alert)
        }
    }

}
