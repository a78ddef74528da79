/*
 * IOException carrying a service error's numeric status and code alongside its message.
 */
package com.lorvevo.strideup.serviceapp

import java.io.IOException

class ServiceFailure(
    val status: Int,
    val code: String,
    override val message: String,
) : IOException(message)
