/*
 * Passes each session's user id, or null for a null session, to the downstream collector.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.FlowCollector

internal class UserIdMapCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<AccountSession?> {
    override suspend fun emit(value: AccountSession?) {
        downstream.emit(value?.userId)
    }
}
