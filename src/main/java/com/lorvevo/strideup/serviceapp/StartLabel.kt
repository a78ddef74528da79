package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class StartLabel(
    private val liveDelegate: State<LiveRecording>,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(p1: RowScope) {
        // Shows the preparing label while starting is true and the start label otherwise.
        Text(
            "${if (liveDelegate.value.starting) "러닝 준비 중…" else "러닝 시작"}",
            fontSize = 18.sp,
        )
    }
}
