/*
 * Decodes bit flags into four booleans; for example, flags 6 sets messages and reads.
 */
package com.lorvevo.strideup.serviceapp

internal data class ChatSignal(val flags: Int) {
    val full: Boolean
        get() = flags and 1 != 0
    val messages: Boolean
        get() = flags and 2 != 0
    val reads: Boolean
        get() = flags and 4 != 0
    val members: Boolean
        get() = flags and 8 != 0
}
