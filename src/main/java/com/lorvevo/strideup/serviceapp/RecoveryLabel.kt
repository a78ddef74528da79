/*
 * Row content for a recovery button. It reads the shared LiveRecording state on each recomposition
 * and shows one of two texts at 18sp.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class RecoveryLabel(
    private val live: State<LiveRecording>,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (live.value.recoveryFailed) {
                "기록 복구 다시 시도"
            } else {
                "기록 복구 중…"
            },
            fontSize = 18.sp,
        )
    }
}
