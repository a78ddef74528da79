package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvevo.strideup.R
import com.lorvevo.strideup.data.repo.Crew
import com.lorvevo.strideup.ui.components.SectionHeader

/**
 * Section header for the user's crews, showing their count as text.
 */
internal class CrewTabMyCrewsHeaderItem(
    private val myCrews: List<Crew>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            // The count comes from the myCrews list captured at build time, and an empty list
            // shows "0".
            SectionHeader(
                stringResource(R.string.community_my_crews),
                trailing = myCrews.size.toString(),
            )
    }
}
