/*
 * Supplies a lazy-list item that puts the run progress row inside a GlowCard with 12 dp horizontal
 * and 20 dp vertical padding. Every constructor value is passed unchanged to RunScreenGlowContent.
 */
package com.lorvevo.strideup.ui.screens.walk

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.service.WalkSessionState
import com.lorvevo.strideup.ui.components.GlowCard

internal class RunScreenItemContent(
    private val distanceKm: Double,
    private val running: Boolean,
    private val goalKm: State<Double>,
    private val session: State<WalkSessionState>,
    private val showGoalDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        GlowCard(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 20.dp),
        ) {
                // The glow content is built from this item's current values and invoked with the
                // card content's receiver as its ColumnScope.
                RunScreenGlowContent(
                    distanceKm = distanceKm,
                    running = running,
                    goalKm = goalKm,
                    session = session,
                    showGoalDialog = showGoalDialog,
                )(this)
        }
    }
}
