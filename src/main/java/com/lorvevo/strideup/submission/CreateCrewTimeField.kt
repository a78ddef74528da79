/*
 * Shows the running time input in a lazy list row, bound to schedule state the caller owns.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateCrewTimeField(private val schedule: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each edit replaces schedule.value, so the owner sees the typed text.
        Field(schedule.value, { schedule.value = it }, "러닝 시간", "예: 평일 저녁 7시 / 대화로 정해요", 50, "create-time")
    }
}
