/*
 * Shows the activity region input in a lazy list row, bound to text state the caller owns.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateCrewRegionField(private val region: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each edit replaces region.value, which the owner reads back.
        Field(region.value, { region.value = it }, "활동 지역", "예: 서울 송파", 20, "create-region")
    }
}
