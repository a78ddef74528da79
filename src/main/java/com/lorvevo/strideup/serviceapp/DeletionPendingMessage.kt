/*
 * Shows the body text of a pending account deletion as a lazy-list item: once pending.confirmed is
 * true it asks the user to finish clearing device records, otherwise it names the account handle
 * still awaiting confirmation.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeletionPendingMessage(private val pending: AccountDeletion) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = if (pending.confirmed) {
                "서버의 삭제 완료를 확인했어요. 남아 있는 이 기기의 기록 정리를 마쳐 주세요. 앱을 다시 열어도 이어서 처리합니다."
            } else {
                "@${pending.handle} 계정의 삭제 결과를 확인하고 있어요. 확인 전에는 기기의 운동 기록을 지우지 않으며 동기화와 새 러닝을 잠시 멈춥니다."
            },
        )
    }
}
