/*
 * Sends locally stored read positions to a server in batches of 50 and applies the server's
 * answers back through the DAO. Each batch is turned into proofs, sent through exchange, parsed by
 * parseReadResults and handed to applyReadResults with the batch it answers. isCurrent is checked
 * before each request and again before applying it, so a sync that is no longer current stops
 * without writing. Each proof the DAO reports as applied is collected and passed to onInvalidated.
 */
package com.lorvevo.strideup.serviceapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * An empty senderId becomes null in the proof rather than an empty string.
 */
fun CachedMessage.readProof() = ReadProof(crewId, id, clientId, senderId.ifEmpty { null })

// Accepts only finite, whole, non-negative numbers.
private fun parseReadNumber(value: Any?): Long =
    (value as? Number)
        ?.takeIf { it.toDouble().isFinite() && it.toDouble() == it.toLong().toDouble() && it.toLong() >= 0 }
        ?.toLong()
        ?: throw IllegalArgumentException("Invalid read number")

/**
 * Any missing key, wrong type, non-positive messageId or unknown status throws, so one bad entry
 * fails the whole response.
 */
fun parseReadResults(response: JSONObject): List<ReadResolution> {
    val positions = response.getJSONArray("positions")
    return (0 until positions.length()).map { item ->
        val value = positions.getJSONObject(item)
        // The key must be present, but an explicit JSON null is accepted and becomes a null
        // senderId.
        require(value.has("senderId") && (value.isNull("senderId") || value.get("senderId") is String)) { "Missing sender identity" }
        val proof = ReadProof(
            crewId = value.get("crewId") as String,
            messageId = parseReadNumber(value.get("messageId")),
            clientId = value.get("clientId") as String,
            senderId = value.takeUnless { it.isNull("senderId") }?.let { it.get("senderId") as String },
        )
        // A messageId of 0 passes parseReadNumber but is rejected here.
        require(proof.messageId > 0)
        val status = when (value.getString("status")) {
            "confirmed" -> ReadStatus.CONFIRMED
            "stale" -> ReadStatus.STALE
            "not_member" -> ReadStatus.NOT_MEMBER
            else -> error("Unknown read status")
        }
        // lastReadId is optional: an absent key or a JSON null both give null.
        ReadResolution(proof, status, value.takeUnless { it.isNull("lastReadId") }?.let { parseReadNumber(it.get("lastReadId")) })
    }
}

suspend fun synchronizeReadPositions(
    dao: ActivityDao,
    ownerId: String,
    isCurrent: () -> Boolean = { true },
    onInvalidated: suspend (ReadProof) -> Unit = {},
    exchange: suspend (JSONObject) -> JSONObject,
): List<ReadProof> {
    val completed = mutableListOf<ReadProof>()
    for (batch in dao.readPositions(ownerId).chunked(50)) {
        if (!isCurrent()) break
        // A stored position without a proof makes requireNotNull throw and ends the sync.
        val request = JSONObject().put("positions", JSONArray().apply { batch.forEach { put(requireNotNull(it.proof()).json()) } })
        val results = parseReadResults(exchange(request))
        // Checked again after the network round trip, so answers arriving after the sync stopped
        // being current are not written.
        if (!isCurrent()) break
        dao.applyReadResults(ownerId, batch, results).also { applied ->
            completed += applied
            applied.forEach { onInvalidated(it) }
        }
    }
    return completed
}
