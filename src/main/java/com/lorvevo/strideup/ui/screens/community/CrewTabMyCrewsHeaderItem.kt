package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.Crew
import com.lorvevo.strideup.ui.components.SectionHeader

/**
 * Section header for the user's crews, showing their count as text.
 */
internal class CrewTabMyCrewsHeaderItem(
    private val myCrews: List<Crew>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1698795893,
                    changed,
                    -1,
                    "com.lorvevo.strideup.ui.screens.community.CrewTab.<anonymous>.<anonymous>.<anonymous> (CommunityScreen.kt:503)",
                )
            }
            // The count comes from the myCrews list captured at build time, and an empty list
            // shows "0". Defaults mask 10 leaves the second and fourth arguments at their
            // defaults.
            SectionHeader(
                stringResource(R.string.community_my_crews, composer, 0),
                null,
                myCrews.size.toString(),
                null,
                composer,
                0,
                10,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
