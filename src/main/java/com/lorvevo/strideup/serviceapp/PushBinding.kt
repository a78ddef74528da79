/*
 * Models a push binding, serializes it to JSON, and decodes JSON back with strict type and format
 * checks that throw on bad input. toString keeps the identifying fields out of its output.
 */
package com.lorvevo.strideup.serviceapp

import org.json.JSONObject

data class PushBinding(
    val revision: Long,
    val ownerId: String,
    val sessionHash: String,
    val endpoint: String?,
    val enabled: Boolean
) {
    /**
     * A null endpoint is written as JSONObject.NULL so the key stays present, and decode reads it
     * back as null.
     */
    fun encoded(): JSONObject = JSONObject()
        .put("revision", revision)
        .put("ownerId", ownerId)
        .put("sessionHash", sessionHash)
        .put("endpoint", endpoint ?: JSONObject.NULL)
        .put("enabled", enabled)

    override fun toString(): String =
        "PushBinding(revision=$revision, enabled=$enabled, privateFields=redacted)"

    companion object {
        fun decode(raw: JSONObject): PushBinding {
            val binding = PushBinding(
                revision = raw.strictLong("revision"),
                ownerId = raw.getString("ownerId"),
                sessionHash = raw.getString("sessionHash"),
                endpoint = raw.nullString("endpoint"),
                enabled = raw.strictBool("enabled")
            )
            // Revision must stay within the JSON-safe integer range.
            require(binding.revision in 1L..9007199254740991L &&
                pushUUID(binding.ownerId) &&
                binding.sessionHash.matches(Regex("[0-9a-f]{64}")))
            // Example: enabled=true with a null endpoint gives null == true, which is false, so
            // require throws. A disabled binding must have a null endpoint.
            require(if (binding.enabled) binding.endpoint?.matches(Regex("[A-Za-z0-9_-]{20,200}")) == true
            else binding.endpoint == null)
            return binding
        }
    }
}
