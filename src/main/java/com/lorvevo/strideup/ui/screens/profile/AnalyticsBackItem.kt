/*
 * Draws the header row of the analytics list, with a back button followed by the screen title,
 * spaced 12 dp apart and centred vertically. As an extension on LazyItemScope, it can only be
 * called from inside a lazy list item.
 */
package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvevo.strideup.R
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.theme.snow

@Composable
internal fun LazyItemScope.AnalyticsBackItem(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the button calls onBack directly. The composable keeps no state, so navigation
        // is left to the caller.
        DarkIconButton(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.cd_back),
            onClick = onBack,
        )
        // Negative letter spacing tightens the heavy 24 sp title.
        Text(
            stringResource(R.string.analytics_title),
            color = snow, fontSize = 24.sp, fontWeight = FontWeight.Black,
            letterSpacing = (-0.5).sp,
        )
    }
}
