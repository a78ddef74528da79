/*
 * Renders a single-line nickname field that reads and writes a shared MutableState, so any other
 * holder of that state sees each accepted edit.
 */
package com.lorvevo.strideup.submission

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class ProfileNameField(
    private val name: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = name.value,
            // Input longer than 16 characters is ignored
            onValueChange = { if (it.length <= 16) name.value = it },
            label = { Text("닉네임") },
            singleLine = true,
            modifier = Modifier.testTag("profile-name"),
        )
    }
}
