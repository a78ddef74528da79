/*
 * Refreshes one owner's stored message history for one crew, with a mutex so refreshes never
 * overlap. An older-refresh first fetches one page before the oldest stored id to move the anchor
 * back. A window is then loaded from the cached head (delta) or the anchor and written through the
 * DAO. After each suspending step isCurrent is checked, and a false result throws
 * CancellationException.
 */
package com.lorvevo.strideup.serviceapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class ChatHistorySynchronizer(
    private val store: ActivityStore,
    private val ownerId: String,
    private val crewId: String,
    private val isCurrent: () -> Boolean,
    private val get: suspend (String) -> JSONObject,
) {
    private val mutex = Mutex()

    suspend fun refresh(older: Boolean = false, deltaOnly: Boolean = false): ChatRefresh = mutex.withLock {
        ensureCurrent()
        val dao = store.dao()
        var anchor = dao.oldestMessageId(ownerId, crewId)
        val boundary = if (deltaOnly && !older) dao.latestMessage(ownerId, crewId) else null
        if (older && anchor != null) {
            val page = get("/crews/$crewId/messages?limit=100&before=$anchor")
            ensureCurrent()
            val messages = page.getJSONArray("messages")
            if (messages.length() > 0) {
                val oldest = messages.getJSONObject(0)
                require(oldest.getString("crewId") == crewId)
                val id = oldest.getLong("id")
                // The page's first message must have an id below the current anchor: with anchor
                // 500, id 420 passes, while 500 throws IllegalArgumentException.
                require(id in 1L..<anchor)
                anchor = oldest.getLong("id")
            }
        }
        val first = boundary?.id ?: anchor
        var window = loadMessageWindow(ownerId, crewId, first, get)
        ensureCurrent()
        // Without a delta boundary the window replaces the cache; a delta window merges unless the
        // check below falls back to the anchor.
        var replace = boundary == null
        // Reload from the anchor when the delta window no longer lines up with the cached head.
        if (boundary != null && (window.reset || window.messages.firstOrNull()?.readProof() != boundary.readProof())) {
            window = loadMessageWindow(ownerId, crewId, anchor, get)
            ensureCurrent()
            replace = true
        }
        dao.applyChatWindow(ownerId, crewId, window.messages, replace, isCurrent)
        ensureCurrent()
        ChatRefresh(window, replace)
    }

    private fun ensureCurrent() {
        if (!isCurrent()) throw CancellationException("Chat changed")
    }
}
