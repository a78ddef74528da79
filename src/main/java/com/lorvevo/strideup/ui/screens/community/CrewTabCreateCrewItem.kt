package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Single lazy-list item that shows CreateCrewCard wired to onCreateCrew.
 */
internal class CrewTabCreateCrewItem(
    private val onCreateCrew: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The value 0x10 under mask 0x11 means nothing changed, so while skipping the earlier card
        // is kept.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -965603133,
                    changed,
                    -1,
                    "com.lorvevo.strideup.ui.screens.community.CrewTab.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:498)",
                )
            }
            CreateCrewCard(onCreateCrew, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
