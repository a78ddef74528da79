/*
 * Immutable result of a message window load, with its boundaries and per-message read counts.
 */
package com.lorvevo.strideup.serviceapp

data class MessageWindow(
    val messages: List<CachedMessage>,
    val readCounts: Map<Long, Int>,
    val fromId: Long,
    val throughId: Long,
    val reset: Boolean,
    val hasOlder: Boolean,
)
