package com.lorvevo.strideup.serviceapp

/** Signed-in account state together with its bearer token. */
data class AccountSession(
    val userId: String,
    val handle: String,
    val displayName: String,
    val token: String,
    /** When this bearer token stops being valid. */
    val expiresAt: Long
) {
    /**
     * The default data-class toString would expose the bearer token.
     */
    override fun toString(): String = "AccountSession(private login redacted)"
}
