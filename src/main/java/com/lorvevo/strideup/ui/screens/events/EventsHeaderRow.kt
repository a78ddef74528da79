/*
 * Adds one lazy-list item: a full-width header row whose balance is read from a State during
 * composition, so the item recomposes when that value changes, while a click on the bell goes
 * straight to the caller's callback. It shares the collapsableHeader name with other extensions in
 * this package, and Kotlin picks among them by parameter types.
 */
package com.lorvevo.strideup.ui.screens.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.components.Wordmark

internal fun LazyListScope.collapsableHeader(
    balance: State<Double>,
    onOpenNotifications: () -> Unit,
) {
    // Wordmark, total rewards card and notification bell.
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // weight(1f) gives the wordmark all width left over after the card and bell, which
            // pushes those two to the row's end.
            Wordmark(size = 22.sp, modifier = Modifier.weight(1f))
            TotalRewardsCard(balance = balance.value)
            // showDot is a constant true here, so the bell asks for its dot on every composition.
            DarkIconButton(
                icon = Icons.Filled.Notifications,
                contentDescription = stringResource(R.string.cd_notifications),
                onClick = onOpenNotifications,
                showDot = true,
            )
        }
    }
}
