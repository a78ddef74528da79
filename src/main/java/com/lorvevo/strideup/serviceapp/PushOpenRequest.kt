/*
 * Carries an id and a string data map for a push open.
 */
package com.lorvevo.strideup.serviceapp

public data class PushOpenRequest(
    val id: String,
    val data: Map<String, String>
)
