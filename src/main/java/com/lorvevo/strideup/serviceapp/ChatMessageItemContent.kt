package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.carbonHigh

class ChatMessageItemContent(
    private val items: List<CachedMessage>,
    private val account: State<AccountSession?>,
    private val selected: MutableState<CachedMessage?>,
    private val readCounts: State<Map<String, Int>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Runs as the per-row content of a lazy list; index must be valid for items, or items.get
     * throws.
     */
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
        // Caller left the scope's change bits unset, so compare it here: 0x4 means changed, 0x2
        // means same.
        if (`$changed` and 0x6 == 0) {
            `$changed` =
                `$changed` or (if (`$composer`.changed(`$this$itemsIndexed`)) 0x4 else 0x2)
        }
        // Same for index: 0x20 changed, 0x10 same.
        if (`$changed` and 0x30 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // Skips only when the flags report the tracked arguments unchanged, the low force bit is
        // clear, and the composer allows skipping.
        if (`$changed` and 0x93 != 0x92 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val message: CachedMessage = items.get(index)
            // Must be closed by endReplaceGroup below on every path through this branch.
            `$composer`.startReplaceGroup(1174583728)
            // With no account, userId is null, so a row is placed at End only if senderId is null
            // too.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (message.senderId == chatScreenAccount(account)?.userId) Arrangement.End else Arrangement.Start
            ) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = if (message.senderId == chatScreenAccount(
                                account
                            )?.userId
                        ) carbonHigh else carbon
                    ),
                    modifier = Modifier.widthIn(max = 300.dp),
                    onClick = remember(message) { chatSelectAction(message, selected) }
                ) {
                    ChatBubbleContent(message, account, readCounts)
                }
            }
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
