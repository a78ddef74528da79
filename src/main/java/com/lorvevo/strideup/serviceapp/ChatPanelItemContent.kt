/*
 * Draws the outgoing message at a given index of the captured list inside a Panel. PanelContent
 * renders its body and is handed the shared view model.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ChatPanelItemContent(
    private val items: List<OutgoingMessage>,
    private val vm: ServiceViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val message: OutgoingMessage = items[index]
            Panel {
                PanelContent(message, vm)
            }
    }
}
