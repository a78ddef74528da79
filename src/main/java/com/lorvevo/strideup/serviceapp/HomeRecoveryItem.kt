/*
 * Shows a panel telling the user a recording was interrupted and is being recovered, with wording
 * that depends on live.value.recoveryFailed.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt

@Composable
internal fun LazyItemScope.HomeRecoveryItem(live: State<LiveRecording>) {
    Panel {
        // The headline changes from a checking message to a waiting-for-recovery message once
        // recoveryFailed is true.
        Text(
            text = if (live.value.recoveryFailed) "중단된 기록 · 복구 대기" else "마지막 저장 기록을 확인하고 있어요",
            color = volt,
        )
        Text(
            text = "측정은 중단됐어요. 복구가 끝날 때까지 새 러닝과 계정 변경을 잠시 기다려 주세요. 아직 저장되지 않은 구간은 복구되지 않을 수 있어요.",
            color = silver,
        )
        // Extra guidance about checking storage, and a warning that deleting the app or clearing
        // its data can erase records, appears only after recovery has failed.
        if (live.value.recoveryFailed) {
            Text(
                text = "저장 공간을 확인한 뒤 다시 시도해 주세요. 앱 삭제나 데이터 초기화는 기록을 지울 수 있어요.",
                color = silver,
            )
        }
    }
}
