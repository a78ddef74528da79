package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorvevo.strideup.ui.theme.alert

/** Item of the blocked users dialog showing a message in the alert color. */
internal class BlockedUserItem(private val text: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The text is shown exactly as passed in, with no formatting applied here.
        Text(text = text, color = alert)
    }
}
