/*
 * Shows the headline-styled title of a pending account deletion in a lazy list, reading
 * pending.confirmed to pick between a device-cleanup title and a deletion-check title.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeletionPendingTitle(private val pending: AccountDeletion) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = if (pending.confirmed) "기기 기록 정리 중" else "계정 삭제 확인 필요",
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}
