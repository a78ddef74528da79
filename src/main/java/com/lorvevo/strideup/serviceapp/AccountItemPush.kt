/*
 * Passes the current session and busy flag to PushSettings; account is force-unwrapped, so this
 * item must only be composed while it holds a session.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Account page item with the push notification settings. */
internal class AccountItemPush(
    private val account: State<AccountSession?>,
    private val busy: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PushSettings(account.value!!, busy.value)
    }

}
