/*
 * Renders a text button that leaves profile edit mode by setting the shared editing flag to false;
 * it saves nothing.
 */
package com.lorvevo.strideup.submission

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileEditDoneButton(
    private val editing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { editing.value = false },
        ) { Text("편집 완료") }
    }
}
