/*
 * Maps a session flow to its user ids by wrapping each downstream collector; null sessions yield
 * null.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class UserIdFlow(
    private val source: Flow<AccountSession?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(UserIdMapCollector(collector))
    }
}
