package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorvevo.strideup.ui.theme.alert

internal class CrewAlertText(private val text: String) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Skip only when the force bit (0x1) is clear, 0x10 marks the arguments unchanged, and the
        // composer allows skipping.
        if (`$changed` and 0x11 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        // Start and end are both gated on isTraceInProgress, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                2_057_693_643,
                `$changed`,
                -1,
                "com.lorvevo.strideup.serviceapp.CrewManagementDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServiceAppRoot.kt:470)"
            )
        }
        Text(
            text,
            color = alert
        )
        if (isTraceInProgress()) {
            traceEventEnd()
            return
        }
    }
}
