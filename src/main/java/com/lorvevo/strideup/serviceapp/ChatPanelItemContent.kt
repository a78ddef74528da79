package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ChatPanelItemContent(
    private val items: List<OutgoingMessage>,
    private val vm: ServiceViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    @NonRestartableComposable
    override operator fun invoke(
        `$this$itemsIndexed`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        if (`$changed` and 0x6 == 0) {
            `$changed` =
                `$changed` or (if (`$composer`.changed(`$this$itemsIndexed`)) 0x4 else 0x2)
        }
        if (`$changed` and 0x30 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // Skip only when the tracked arguments are unchanged, there is no forced recomposition,
        // and the composer allows skipping.
        if (`$changed` and 0x93 != 0x92 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val message: OutgoingMessage = items.get(index)
            // Paired with endReplaceGroup; the key separates this row's group from its siblings.
            `$composer`.startReplaceGroup(1175725644)
            Panel(
                rememberComposableLambda(
                    1743477583,
                    true,
                    PanelContent(message, vm),
                    `$composer`,
                    54
                )
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
