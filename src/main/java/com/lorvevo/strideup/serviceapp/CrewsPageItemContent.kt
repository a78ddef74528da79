/*
 * Builds a panel where the user types an invite code and asks the view model to join that crew.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun CrewsPageItemContent(code: MutableState<String>, vm: ServiceViewModel, busy: State<Boolean>) = Panel {
    Text("초대받은 크루 참여", fontWeight = FontWeight.Bold)
    OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text("초대 코드") })
    // Enabled only while the trimmed code has exactly 43 characters and no request is busy; the
    // untrimmed text is what gets passed on.
    Button({ vm.joinCrew(code.value) }, enabled = code.value.trim().length == 43 && !busy.value) { Text("참여") }
}
