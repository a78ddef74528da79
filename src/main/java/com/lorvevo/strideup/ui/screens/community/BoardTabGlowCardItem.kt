package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.components.GlowCard

/**
 * Lazy-list item that wraps BoardTabEmptyCard, built on the shared queryState, in a GlowCard
 * with 26dp padding.
 */
internal class BoardTabGlowCardItem(
    private val queryState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            // Only the padding and the content are given; the rest of GlowCard keeps its defaults.
            GlowCard(
                contentPadding = PaddingValues(26.dp),
            ) {
                BoardTabEmptyCard(queryState)(this)
            }
    }
}
