/*
 * Builds a lazy-list item that wraps RunScreenGlowCardContent in a glowing GlowCard, passing it a
 * voided flag taken from the session's liveVerdict and the same session State.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.domain.RunVerdict
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.components.GlowCard

internal class RunVerdictItemContent(
    private val session: State<WalkSessionState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Only VOID counts as voided; every other verdict shows the flagged variant.
        val voided = session.value.liveVerdict == RunVerdict.VOID
        GlowCard(
            contentPadding = PaddingValues(14.dp),
            glow = true,
        ) { RunScreenGlowCardContent(voided, session)(this) }
    }
}
