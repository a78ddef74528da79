/*
 * Draws the chat message at a given index of the captured list as one lazy-list row. A message
 * whose senderId equals the current account's userId is aligned to the end and uses the carbonHigh
 * container color. Any other message is aligned to the start with carbon. Tapping the card runs
 * chatSelectAction with the shared selected state. ChatBubbleContent draws the body using the
 * account and read counts.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.carbonHigh

class ChatMessageItemContent(
    private val items: List<CachedMessage>,
    private val account: State<AccountSession?>,
    private val selected: MutableState<CachedMessage?>,
    private val readCounts: State<Map<Long, Int>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val message: CachedMessage = items[index]
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (message.senderId == account.value?.userId) Arrangement.End else Arrangement.Start
            ) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = if (message.senderId == account.value?.userId) carbonHigh else carbon
                    ),
                    modifier = Modifier.widthIn(max = 300.dp),
                    onClick = remember(message) { chatSelectAction(message, selected) }
                ) {
                    ChatBubbleContent(message, account, readCounts)
                }
            }
    }
}
