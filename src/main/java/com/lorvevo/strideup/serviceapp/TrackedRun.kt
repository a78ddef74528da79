/*
 * Holds one finished run with its stored track as JSON text; upload builds a request body from
 * timing, steps and the parsed track, leaving out ids, distance and statuses.
 */
package com.lorvevo.strideup.serviceapp

import org.json.JSONArray
import org.json.JSONObject

data class TrackedRun(
    val id: String,
    val ownerId: String,
    val startedAt: Long,
    val endedAt: Long,
    val activeMillis: Long,
    val steps: Int,
    val distanceMeters: Double,
    val trackJson: String,
    val status: String,
    val quality: String,
    val syncStatus: String = "pending",
    val syncError: String = ""
) {
    /**
     * activeMillis is cut to whole seconds by integer division, so 90999 ms becomes 90; JSONArray
     * throws JSONException if trackJson is not a JSON array.
     */
    fun upload(): JSONObject = JSONObject()
        .put("startedAt", startedAt)
        .put("endedAt", endedAt)
        .put("activeSeconds", activeMillis / 1000)
        .put("steps", steps)
        .put("track", JSONArray(trackJson))
}
