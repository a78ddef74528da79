/*
 * Holds the identifiers and random secret that prove ownership of an account deletion request, and
 * converts them to and from JSON. create builds a new request from a signed-in session with a
 * random id and secret. encoded writes the proof fields plus version, handle and confirmed flag.
 * decode reads that same shape back and rejects any field that fails its format check.
 */
package com.lorvevo.strideup.serviceapp

import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

/** Proof of ownership for an account deletion request. */
data class AccountDeletion(
    val deletionId: String,
    val accountId: String,
    val handle: String,
    val deletionSecret: String,
    val confirmed: Boolean = false
) {
    /**
     * Leaves out the ids, handle and secret, so interpolating or logging the object shows only the
     * confirmed flag.
     */
    override fun toString(): String = "AccountDeletion(confirmed=$confirmed, private proof redacted)"

    /** The private material that proves ownership of the deletion request. */
    fun proof(): JSONObject = JSONObject()
        .put("deletionId", deletionId)
        .put("accountId", accountId)
        .put("deletionSecret", deletionSecret)

    /** Full representation including the secret; never write this to Logcat or an analytics or crash report. */
    fun encoded(): JSONObject = proof()
        .put("version", 1)
        .put("handle", handle)
        .put("confirmed", confirmed)

    companion object {
        // The secret is 32 random bytes, which is 43 URL-safe characters without padding. That
        // matches the length decode requires.
        fun create(account: AccountSession): AccountDeletion {
            // 256-bit random owner secret, encoded as unpadded URL-safe Base64.
            val deletionSecret = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return AccountDeletion(
                deletionId = UUID.randomUUID().toString(),
                accountId = account.userId,
                handle = account.handle,
                deletionSecret = Base64.encodeToString(
                    deletionSecret,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                )
            )
        }

        fun decode(value: JSONObject): AccountDeletion {
            // confirmed must be a JSON boolean, not the string "true". A missing key makes get
            // throw JSONException, and a failed check throws IllegalArgumentException.
            require(value.get("version") == 1 && value.get("confirmed") is Boolean)
            val deletionId = value.getString("deletionId")
            val accountId = value.getString("accountId")
            // Round-tripping through UUID.fromString accepts only the canonical lowercase
            // hyphenated form. An uppercase id parses, but it comes back lowercase and fails the
            // comparison.
            require(UUID.fromString(deletionId).toString() == deletionId)
            require(UUID.fromString(accountId).toString() == accountId)
            val handle = value.getString("handle")
            val secret = value.getString("deletionSecret")
            require(handle.matches(Regex("[A-Za-z0-9_]{3,24}")))
            // 32 bytes is 256 bits, and 256 bits divided by 6 bits per character rounds up to 43
            // characters.
            require(secret.matches(Regex("[A-Za-z0-9_-]{43}")))
            return AccountDeletion(
                deletionId,
                accountId,
                handle,
                secret,
                value.getBoolean("confirmed")
            )
        }
    }
}
