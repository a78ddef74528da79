/*
 * Lazy-list item content that draws one fixed string in the alert theme color.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lorvevo.strideup.ui.theme.alert

internal class CrewAlertText(private val text: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Only the color is set here; size and weight come from the surrounding text style.
        Text(
            text,
            color = alert
        )
    }
}
