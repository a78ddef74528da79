/*
 * Draws the sign-in, create-account and account-recovery form inside a column. It shows a title, a
 * handle field, extra fields that depend on the mode, a masked password field, a submit button and
 * two mode toggles. Every value it reads or edits lives in state holders the caller passes in, so
 * the panel keeps no state of its own and each keystroke writes straight back to the caller.
 * Submitting hands the current fields to the view model's authenticate call.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.theme.silver
import kotlin.text.take

// mode: 0 = sign in, 1 = create account, 2 = recover account
internal class AccountPageFormPanel(
    private val handle: MutableState<String>,
    private val name: MutableState<String>,
    private val vm: ServiceViewModel,
    private val mode: MutableIntState,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: State<Boolean>,
    private val live: State<LiveRecording>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(panelScope: ColumnScope) {
        Text(
            when (mode.intValue) {
                1 -> "새 계정 만들기"
                2 -> "계정 복구"
                else -> "다시 만나 반가워요"
            },
            style = MaterialTheme.typography.titleLarge,
        )
        Text("로그인하면 새 러닝 기록을 동기화하고 크루와 대화할 수 있어요. 게스트 기록은 기기에 남아 있어요.", color = silver)
        OutlinedTextField(
            value = handle.value,
            onValueChange = { handle.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("아이디") },
            singleLine = true,
        )
        // Display name appears only when creating an account; input is cut to its first 40
        // characters, so pasting 50 keeps 40.
        if (mode.intValue == 1) OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("표시 이름") },
            singleLine = true,
        )
        // Backup code field appears only in recovery mode.
        if (mode.intValue == 2) OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("백업 코드") },
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { PasswordLabel(mode) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // Submit is allowed only when no request is busy, the live recording does not block
        // account changes, the handle has at least 3 characters and the password is not blank. A
        // handle of "ab" keeps it disabled, and spaces count toward the length because the handle
        // is not trimmed.
        val enabled = !busy.value && !live.value.blocksAccountChange && handle.value.length >= 3 && password.value.isNotBlank()
        // takeIf sends the name only in mode 1 and the code only in mode 2, passing null
        // otherwise, so text left over from another mode is never submitted.
        DemoActionButton(
            { vm.authenticate(handle.value, password.value, name.value.takeIf { mode.intValue == 1 }, code.value.takeIf { mode.intValue == 2 }) },
            Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = enabled,
        ) {
            DemoActionLabel(mode)
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton({
                // Each toggle enters its own mode, or returns to sign-in (0) if already there;
                // going from recovery, the first button jumps straight to create-account. The
                // password is cleared on every switch, while the other fields keep their text.
                mode.intValue = if (mode.intValue == 1) 0 else 1
                password.value = ""
            }) { ModeSwitchLabelOne(mode) }
            TextButton({
                mode.intValue = if (mode.intValue == 2) 0 else 2
                password.value = ""
            }) { ModeSwitchLabelTwo(mode) }
        }
    }
}
