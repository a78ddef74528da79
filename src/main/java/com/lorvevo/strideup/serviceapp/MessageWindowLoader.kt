/*
 * Fetches a crew's message window page by page through the injected get function, checks each page
 * against the first page's boundaries, and collects the messages and read counts into one
 * MessageWindow. Paging follows nextCursor until it is null. A 409 WINDOW_CHANGED failure restarts
 * the load with fresh state, for up to three attempts, while any other failure or malformed page
 * propagates.
 */
package com.lorvevo.strideup.serviceapp

import java.net.URLEncoder
import org.json.JSONObject

/**
 * True for any 401, or for a 404 whose code is NOT_FOUND; a 404 with another code returns false.
 */
fun ServiceFailure.endsChatAccess(): Boolean =
    status == 401 || (status == 404 && code == "NOT_FOUND")

suspend fun loadMessageWindow(
    ownerId: String,
    crewId: String,
    from: Long?,
    get: suspend (String) -> JSONObject,
): MessageWindow {
    // The whole window is reloaded from scratch when the server reports WINDOW_CHANGED.
    repeat(3) { attempt ->
        val messages = mutableListOf<CachedMessage>()
        val readCounts = mutableMapOf<Long, Int>()
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        // Holds the first page's boundaries; every later page must carry the same fromId,
        // throughId, reset and hasOlder values.
        var pinned: MessageWindow? = null
        try {
            while (true) {
                // A cursor takes precedence over from. For example, from=42 on the first page
                // gives limit=100&from=42, and with neither, only limit is sent.
                val query = when {
                    cursor != null -> "cursor=${URLEncoder.encode(cursor, "UTF-8")}"
                    from != null -> "from=$from"
                    else -> ""
                }
                val page = get("/crews/$crewId/messages/window?limit=100${query.takeIf { it.isNotEmpty() }?.let { "&$it" } ?: ""}")
                val descriptor = MessageWindow(
                    messages = emptyList(),
                    readCounts = emptyMap(),
                    fromId = page.getLong("fromId"),
                    throughId = page.getLong("throughId"),
                    reset = page.getBoolean("reset"),
                    hasOlder = page.getBoolean("hasOlder"),
                )
                require(descriptor.fromId >= 1 && descriptor.throughId >= 0)
                // fromId may exceed throughId by one, which describes an empty window such as
                // fromId 5 and throughId 4.
                require(descriptor.fromId - 1 <= descriptor.throughId)
                require(pinned == null || pinned == descriptor) { "Message window changed boundaries" }
                pinned = descriptor
                val pageMessages = page.getJSONArray("messages")
                require(pageMessages.length() <= 100)
                for (index in 0 until pageMessages.length()) {
                    val item = pageMessages.getJSONObject(index)
                    val sender = item.optJSONObject("sender")
                    val id = item.getLong("id")
                    // IDs must lie inside the window and rise strictly across all pages, so a
                    // duplicate or out-of-order ID aborts the load.
                    require(item.getString("crewId") == crewId && id <= descriptor.throughId && id >= descriptor.fromId && id > (messages.lastOrNull()?.id ?: 0L)) { "Invalid message order/identity" }
                    messages += CachedMessage(
                        ownerId = ownerId,
                        crewId = crewId,
                        id = id,
                        clientId = item.getString("clientId"),
                        senderId = sender?.getString("id") ?: "",
                        senderName = sender?.getString("displayName") ?: "탈퇴한 사용자",
                        body = item.getString("body"),
                        createdAt = item.getLong("createdAt"),
                        deleted = !item.isNull("deletedAt"),
                    )
                    // readCount is optional, and a null value leaves that message out of the map.
                    if (!item.isNull("readCount")) {
                        val readCount = item.getInt("readCount")
                        require(readCount >= 0)
                        readCounts[id] = readCount
                    }
                }
                // The key must be present even on the last page, where a null value ends paging.
                require(page.has("nextCursor"))
                val nextCursor = if (page.isNull("nextCursor")) null else page.getString("nextCursor")
                if (nextCursor == null) return descriptor.copy(messages = messages, readCounts = readCounts)
                // An empty page or a repeated cursor would make the loop never finish, so both are
                // rejected.
                require(nextCursor.isNotEmpty() && pageMessages.length() > 0 && seenCursors.add(nextCursor)) { "Message cursor did not advance" }
                cursor = nextCursor
            }
        } catch (error: ServiceFailure) {
            // Only a WINDOW_CHANGED conflict on the first two attempts is swallowed. Other
            // failures, including require errors, propagate.
            if (error.status != 409 || error.code != "WINDOW_CHANGED" || attempt == 2) throw error
        }
    }
    error("Message window failed")
}
