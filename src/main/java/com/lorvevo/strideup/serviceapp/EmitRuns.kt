/*
 * Forwards the session user's observed runs from the DAO to the collector; without a session it
 * queries under "guest".
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend inline fun ServiceViewModel.emitRuns(
    collector: FlowCollector<Any?>,
    session: AccountSession?,
) {
    collector.emitAll(dao.observeRuns(session?.userId ?: "guest"))
}
