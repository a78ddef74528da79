/*
 * Renders one profile list entry: a heading, a short description in the silver color, and two text
 * buttons. Each button calls its own caller-supplied callback.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.lorvevo.strideup.ui.theme.silver

internal class ProfileInfoItem(
    private val onInfo: () -> Unit,
    private val onLicense: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Panel {
            Text(
                "가볍게 시작해서, 꾸준히 함께",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "기록과 대화가 다음 러닝의 이유가 되도록.\nStepUp은 함께 달리는 즐거움을 연결해요.",
                color = silver,
            )
            // Both buttons hold no state and call their callbacks directly, so whatever they open
            // is up to the code that builds this item.
            TextButton(
                onClick = onInfo,
            ) { Text("오픈소스 고지") }
            TextButton(
                onClick = onLicense,
            ) { Text("라이선스") }
        }
    }
}
