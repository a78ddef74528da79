/*
 * Row label that switches between a resume text and a pause text based on the current run's
 * status.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ResumeLabel(
    private val live: State<LiveRecording>,
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (live.value.run!!.status == "paused") {
                "계속하기"
            } else {
                "일시정지"
            },
        )
    }
}
