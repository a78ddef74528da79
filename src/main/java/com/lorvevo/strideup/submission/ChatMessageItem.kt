/*
 * Renders one chat message from a list as a bubble. Other people's messages sit at the start edge
 * with the sender's name above. The user's own messages sit at the end edge with a small status
 * label below. The class holds the list, and its invoke operator picks the message by index, so a
 * lazy list can call it once per row. ChatBubbleContent draws the text inside the bubble.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.theme.carbonHigh
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

internal class ChatMessageItem(private val items: List<DemoMessage>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws.
        val message = items[index]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
        ) {
            if (!message.mine) {
                Text(
                    text = message.sender,
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = silver,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            val bubbleColor = if (message.mine) volt else carbonHigh
            // The bottom corner on the message's own side is cut to 4 dp, giving a tail toward the
            // aligned edge: own messages get a small bottom-end corner, others a small
            // bottom-start one.
            val bubbleShape = RoundedCornerShape(
                topStart = 18.dp,
                topEnd = 18.dp,
                bottomEnd = if (message.mine) 4.dp else 18.dp,
                bottomStart = if (message.mine) 18.dp else 4.dp,
            )
            // Caps the bubble at 290 dp wide, so long text wraps instead of filling the row.
            Surface(
                modifier = Modifier.widthIn(max = 290.dp),
                shape = bubbleShape,
                color = bubbleColor,
            ) {
                ChatBubbleContent(message)
            }
            // Only own messages get this status line, mirroring the sender name that is shown only
            // for others.
            if (message.mine) {
                Text(
                    text = "보냄",
                    modifier = Modifier.padding(top = 4.dp),
                    color = silver,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** The text of one bubble: dark on the volt bubble of the user's own messages. */
@Composable
internal fun ChatBubbleContent(message: DemoMessage) {
    Text(
        text = message.body,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (message.mine) night else snow,
    )
}
