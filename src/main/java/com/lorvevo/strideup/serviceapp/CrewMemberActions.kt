package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

internal class CrewMemberActions(
    private val c: CachedCrew,
    private val vm: ServiceViewModel,
    private val busy: State<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Same skip rule as the alert row: no force bit, unchanged arguments, composer skipping.
        if (`$changed` and 0x11 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1_970_911_509,
                `$changed`,
                -1,
                "com.lorvevo.strideup.serviceapp.CrewManagementDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServiceAppRoot.kt:471)"
            )
        }
        Text(
            c.name,
            fontWeight = FontWeight.Bold
        )
        // Reading busy during composition redraws this button when it flips. The refresh cannot be
        // tapped again while it is true.
        TextButton(vm::refreshMembers, enabled = !isCrewBusy(busy)) {
            actionLabel()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
            return
        }
    }
}
