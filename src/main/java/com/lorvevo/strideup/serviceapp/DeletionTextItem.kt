/*
 * Shows a fixed string as a lazy-list item in the theme's silver colour; the scope parameter is
 * not used.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorvevo.strideup.ui.theme.silver

internal class DeletionTextItem(private val text: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = text,
            color = silver,
        )
    }
}
