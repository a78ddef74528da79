/*
 * Shows the crew introduction input in a lazy list row, bound to text state the caller owns.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateCrewIntroField(private val intro: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each edit writes into intro, so the owner reads the current text.
        Field(intro.value, { intro.value = it }, "크루 소개 · 선택", "어떤 사람들과 달리고 싶나요?", 140, "create-intro", false)
    }
}
