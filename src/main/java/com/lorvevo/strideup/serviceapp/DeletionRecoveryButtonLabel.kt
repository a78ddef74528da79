/*
 * Supplies a button's text for deletion recovery: retry device cleanup when pending.confirmed is
 * true, otherwise re-check the deletion status.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeletionRecoveryButtonLabel(private val pending: AccountDeletion) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (pending.confirmed) "기기 정리 다시 시도" else "삭제 상태 다시 확인",
        )
    }
}
