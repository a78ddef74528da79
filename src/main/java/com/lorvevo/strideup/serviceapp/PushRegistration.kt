/*
 * Helpers for push binding validation: token hashing, UUID checks, and strict JSONObject readers
 * that throw instead of coercing.
 */
package com.lorvevo.strideup.serviceapp

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

private const val MAX_PUSH_REVISION = 9007199254740991L

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
 */
private const val PUSH_REFRESH_MS = 24L * 60L * 60L * 1000L

/**
 * SHA-256 gives 32 bytes, so 64 lowercase hex chars, the form decode requires.
 */
internal fun pushSessionHash(account: AccountSession): String =
    MessageDigest.getInstance("SHA-256").digest(account.token.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * The round-trip comparison rejects uppercase or other non-canonical UUID text.
 */
internal fun pushUUID(value: String): Boolean = runCatching {
    UUID.fromString(value).toString() == value
}.getOrDefault(false)

internal fun JSONObject.strictLong(key: String): Long {
    val value = get(key)
    require(value is Int || value is Long)
    return (value as Number).toLong()
}

internal fun JSONObject.strictBool(key: String): Boolean {
    val value = get(key)
    require(value is Boolean)
    return value
}

/**
 * isNull is also true for a missing key, so an absent key yields null.
 */
internal fun JSONObject.nullString(key: String): String? = if (isNull(key)) {
    null
} else {
    val value = get(key)
    require(value is String)
    value
}
