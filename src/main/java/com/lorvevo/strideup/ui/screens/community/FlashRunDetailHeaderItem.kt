/*
 * Draws the detail screen's top bar as one row whose back button hands control to the caller's
 * onBack.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.components.Wordmark

@Composable
internal fun FlashRunDetailHeaderItem(onBack: () -> Unit) { // Header kept minimal: back, wordmark, notifications.
    // The row fills the width, leaves 10 dp between children, centres them vertically and adds 4
    // dp above.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content descriptions come from string resources, so accessibility services read
        // localized labels.
        DarkIconButton(icon = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back), onClick = onBack)
        // weight(1f) gives the wordmark all the width left after the two fixed-size buttons, which
        // pushes the notifications button to the far end.
        Wordmark(size = 20.sp, modifier = Modifier.weight(1f))
        DarkIconButton(icon = Icons.Filled.Notifications, contentDescription = stringResource(R.string.cd_notifications), onClick = {})
    }
}
