/*
 * Draws the home screen's two header lines, choosing each text from the live recording state and
 * the signed-in account state.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvevo.strideup.ui.theme.silver

@Composable
internal fun LazyItemScope.HomeHeaderItem(
    live: State<LiveRecording>,
    account: State<AccountSession?>,
) {
    // The title switches to the in-progress running wording whenever live.value.run is non-null,
    // and shows the default greeting otherwise.
    Text(
        text = if (live.value.run != null) "지금, 나의 러닝" else "오늘도 한 걸음 더",
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
    )
    // With no account, the subtitle says records are stored on the device. Otherwise it is the
    // account's displayName followed by a fixed suffix.
    Text(
        text = if (account.value == null) "기기에 기록이 저장돼요" else account.value!!.displayName + "님의 러닝",
        modifier = Modifier.padding(top = 6.dp),
        color = silver,
    )
}
