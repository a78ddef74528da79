/*
 * Shows the signed-in profile card with sync, blocked users, report moderation and logout actions,
 * all disabled while the view model is busy. The blocked users and moderation buttons each set a
 * shared dialog flag and then ask the view model to load that dialog's data. Sync and logout pass
 * function objects built around the view model.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorvevo.strideup.ui.theme.silver

/** Account page item showing the signed-in profile and its account actions. */
internal class AccountItemPanel(
    private val vm: ServiceViewModel,
    private val blocks: MutableState<Boolean>,
    private val moderation: MutableState<Boolean>,
    private val account: State<AccountSession?>,
    private val busy: State<Boolean>,
    private val canModerate: State<Boolean>,
    private val live: State<LiveRecording>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Panel {
            // account must be non-null whenever this item is composed; a null session throws
            // NullPointerException here.
            Text(account.value!!.displayName, style = MaterialTheme.typography.headlineSmall)
            Text(text = "@" + account.value!!.handle, color = silver)
            Text(text = "내 계정으로 저장한 기록은 다른 기기에서도 볼 수 있어요.")
            // ServiceViewModelRefresh is remembered per vm, so the same click handler is kept
            // across recompositions until the view model changes.
            OutlinedButton(onClick = remember(vm) { ServiceViewModelRefresh(vm) }, enabled = !busy.value) {
                Text("지금 동기화")
            }
            TextButton(
                onClick =
                    remember(blocks, vm) {
                        {
                            // Opens the blocked users dialog through its flag, then requests the
                            // block list from the view model.
                            blocks.value = true
                            vm.refreshBlocks()
                        }
                    },
                enabled = !busy.value,
            ) {
                Text("차단한 사용자")
            }
            // The moderation entry appears only while canModerate is true; clicking opens its
            // dialog and calls refreshReports with the argument "open".
            if (canModerate.value) {
                TextButton(
                    onClick =
                        remember(moderation, vm) {
                            {
                                moderation.value = true
                                vm.refreshReports("open")
                            }
                        },
                    enabled = !busy.value,
                ) {
                    Text("신고 관리")
                }
            }
            // Account changes are locked while a live recording blocks them.
            TextButton(
                onClick = remember(vm) { ServiceViewModelLogout(vm) },
                enabled = !busy.value &&
                    !live.value.blocksAccountChange,
            ) {
                Text("로그아웃")
            }
        }
    }

}
