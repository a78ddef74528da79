/*
 * Places the account form inside a Panel as one lazy-list item, passing the same state holders and
 * view model through unchanged.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class AccountPageItem(
    private val handle: MutableState<String>,
    private val name: MutableState<String>,
    private val vm: ServiceViewModel,
    private val mode: MutableIntState,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: State<Boolean>,
    private val live: State<LiveRecording>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Panel {
            // The Panel content's receiver is handed to the form as its column scope.
            AccountPageFormPanel(handle, name, vm, mode, code, password, busy, live)(this)
        }
    }
}
