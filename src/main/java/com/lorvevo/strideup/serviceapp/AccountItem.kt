package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * List item with one text button that calls onAccount. The LazyItemScope receiver is never used.
 */
private class AccountItem(
    private val onAccount: () -> Unit,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        TextButton(
            onClick = onAccount,
            content = `ComposableSingletons$ServiceAppRootKt`.`lambda-9`,
        )
    }
}
