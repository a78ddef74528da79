/*
 * Row label for the start button, shown at 18sp and read from the shared LiveRecording state.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class StartLabel(
    private val live: State<LiveRecording>,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (live.value.starting) "러닝 준비 중…" else "러닝 시작",
            fontSize = 18.sp,
        )
    }
}
