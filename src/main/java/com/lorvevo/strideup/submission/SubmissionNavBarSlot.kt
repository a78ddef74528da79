/*
 * Draws the bottom navigation bar, but only while neither a crew room nor a run is open. Its four
 * items read and write one shared tab index, so the bar both shows and changes the selected
 * screen.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.lorvevo.strideup.ui.theme.carbon

@Composable
internal fun SubmissionNavBarSlot(room: DemoCrew?, run: DemoRun?, tab: MutableIntState) {
    // A non-null room or run hides the whole bar, so no tab can be switched while either is open.
    if (room == null && run == null) {
        // Zero tonal elevation keeps the container exactly carbon, with no elevation tint over it.
        NavigationBar(containerColor = carbon, tonalElevation = 0.dp) {
            SubmissionNavBarContent(tab)
        }
    }
}

/** The tabs in SubmissionApp's order: 0 home, 1 crews, 2 records, 3 profile. */
@Composable
internal fun RowScope.SubmissionNavBarContent(tab: MutableIntState) {
    // The list position is the tab index: clicking the third item writes 2, and the item whose
    // index equals tab.intValue is drawn selected, so reordering this list changes what each index
    // means. The indicator uses the bar color, leaving only icon and text colors to mark the
    // selection.
    listOf(
        "홈" to Icons.Outlined.Home,
        "크루" to Icons.Outlined.Face,
        "기록" to Icons.AutoMirrored.Outlined.List,
        "내 정보" to Icons.Outlined.Person
    ).forEachIndexed { index, (title, icon) ->
        NavigationBarItem(
            selected = tab.intValue == index,
            onClick = { tab.intValue = index },
            icon = { Icon(icon, title) },
            label = { Text(title) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = carbon,
                selectedIconColor = volt,
                selectedTextColor = snow,
                unselectedIconColor = silver,
                unselectedTextColor = silver
            )
        )
    }
}
