/*
 * Shows the crew name input in a lazy list row, bound to text state the caller owns.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateCrewNameField(private val name: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each edit replaces name.value, which the owner reads back.
        Field(name.value, { name.value = it }, "크루 이름", "예: 잠실 퇴근런", 24, "create-name")
    }
}
