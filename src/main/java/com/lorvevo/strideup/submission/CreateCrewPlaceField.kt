/*
 * Shows the meeting place input in a lazy list row, bound to text state the caller owns.
 */
package com.lorvevo.strideup.submission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateCrewPlaceField(private val place: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each edit replaces place.value, which the owner reads back.
        Field(place.value, { place.value = it }, "모이는 곳", "예: 석촌호수 동호 입구", 50, "create-place")
    }
}
