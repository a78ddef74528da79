/*
 * Renders the rename confirm button. A click passes the current name to the callback and then
 * leaves edit mode.
 */
package com.lorvevo.strideup.submission

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileRenameButton(
    private val onRename: (String) -> Unit,
    private val name: MutableState<String>,
    private val editing: MutableState<Boolean>,
    private val busy: Boolean,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                onRename(name.value)
                editing.value = false
            },
            enabled = name.value.isNotBlank() && !busy,
        ) { Text("변경") }
    }
}
