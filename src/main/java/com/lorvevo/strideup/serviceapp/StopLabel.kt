/*
 * Row label for the stop-and-save button, chosen from the LiveRecording flags.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class StopLabel(
    private val live: State<LiveRecording>,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (live.value.saving) {
                "저장 중…"
            } else if (live.value.finishing) {
                "다시 저장"
            } else {
                "종료·저장"
            },
        )
    }
}
