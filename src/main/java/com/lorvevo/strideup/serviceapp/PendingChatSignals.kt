/*
 * Collects chat signal types as bits in one atomic int until drained.
 */
package com.lorvevo.strideup.serviceapp

import java.util.concurrent.atomic.AtomicInteger

internal class PendingChatSignals {
    // Signal bit flags accumulated until the next drain.
    private val flags = AtomicInteger()

    fun add(type: String) {
        // An unknown type string throws IllegalStateException.
        val flag = when (type) {
            "ready" -> 9
            "messages_changed" -> 2
            "read_changed" -> 4
            "resync" -> 1
            "membership_changed" -> 8
            else -> error("Unknown chat signal")
        }
        // OR-ing means a repeated signal changes nothing, and earlier bits stay set.
        flags.getAndUpdate { it or flag }
    }

    /**
     * getAndSet(0) reads and clears in one step, so a concurrent add lands in this drain or the
     * next.
     */
    fun drain(): ChatSignal = ChatSignal(flags.getAndSet(0))
}
