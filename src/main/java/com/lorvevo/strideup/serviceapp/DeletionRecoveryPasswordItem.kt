/*
 * Renders a masked, single-line password field as a lazy-list item, with the text held in a
 * MutableState owned by the caller so the caller can read or clear it.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable
internal fun LazyItemScope.DeletionRecoveryPasswordItem(password: MutableState<String>) {
    // Each keystroke is written straight back into password and the field redraws from
    // password.value, so clearing the state from outside empties the field too.
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("비밀번호") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
