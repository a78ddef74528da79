/*
 * Forwards cached messages for a user and crew pair from the DAO to the collector.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend inline fun ServiceViewModel.emitMessages(
    collector: FlowCollector<Any?>,
    key: Pair<String?, String?>,
) {
    val (userId, crewId) = key
    // If either id is null, a single empty list is emitted instead of running a DAO query.
    collector.emitAll(if (userId == null || crewId == null) flowOf(emptyList<CachedMessage>()) else dao.messages(userId, crewId))
}
