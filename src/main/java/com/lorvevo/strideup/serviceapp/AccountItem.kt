/*
 * Renders one lazy-list item: a text button that calls the supplied onAccount callback when
 * clicked, ignoring the given scope.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class AccountItem(
    private val onAccount: () -> Unit,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = onAccount,
        ) { Text("로그인하고 기록 동기화하기") }
    }
}
