package com.lorvevo.strideup.submission

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.lorvevo.strideup.ui.theme.carbon

/**
 * The navigation bar appears only while neither a crew room nor a run is open.
 */
@Composable
internal fun SubmissionNavBarSlot(room: DemoCrew?, run: DemoRun?, tab: MutableIntState) {
    if (room == null && run == null) {
        NavigationBar(containerColor = carbon) {
            SubmissionNavBarContent(tab)
        }
    }
}
