package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.components.GlowCard

/**
 * Lazy-list item that wraps BoardTabGlowCardContent, built on the shared queryState, in a GlowCard
 * with 26dp padding.
 */
internal class BoardTabGlowCardItem(
    private val queryState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Under mask 0x11, the value 0x10 means no input is reported changed, so while the
        // composer is skipping the previous output is kept.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events fire only while a trace is being recorded, and each start must be
            // paired with the end below.
            if (isTraceInProgress()) {
                traceEventStart(
                    223460717,
                    changed,
                    -1,
                    "com.lorvevo.strideup.ui.screens.community.BoardTab.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:262)",
                )
            }
            // Defaults mask 29 sets bits 0, 2, 3 and 4, so the null, 0f, false and null arguments
            // fall back to defaults. Only the padding and the content are used.
            GlowCard(
                null,
                PaddingValues(26.dp),
                0.0f,
                false,
                null,
                rememberComposableLambda(
                    65103820,
                    true,
                    BoardTabGlowCardContent(queryState),
                    composer,
                    54,
                ),
                composer,
                196656,
                29,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
