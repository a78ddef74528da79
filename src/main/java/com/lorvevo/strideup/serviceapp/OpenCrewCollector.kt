/*
 * Handles chat signals for one open crew, refreshing crews, members, messages and read counts
 * according to the signal's flags. The generation captured at creation is checked against the
 * model's chatGeneration before and after the crew refresh. If the model has moved on to another
 * chat, this collector aborts with a CancellationException instead of applying stale updates.
 */
package com.lorvevo.strideup.serviceapp

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class OpenCrewCollector(
    private val model: ServiceViewModel,
    private val generation: Long,
    private val delayMs: Ref.LongRef,
    private val session: AccountSession,
    private val crew: CachedCrew,
) : FlowCollector<ChatSignal> {
    override suspend fun emit(value: ChatSignal) {
        if (model.chatGeneration != generation) {
            throw CancellationException("Chat changed")
        }
        model.connected.value = true
        // Each received signal resets the shared retry delay to one second.
        delayMs.element = 1_000
        if (value.members || value.reads) {
            model.refreshCrews(session)
        }
        if (model.chatGeneration != generation) {
            throw CancellationException("Chat changed")
        }
        if (value.members) {
            model.fetchMembers(crew.id, session)
        }
        if (value.full || value.messages) {
            model.fetchMessages(crew, session, deltaOnly = !value.full)
        }
        if (value.reads && !value.full) {
            model.refreshReadCounts(crew, session)
        }
        if (value.full) {
            model.services.scheduleSync(model.getApplication())
        }
    }
}
