/*
 * Content-type function that gives every message the same null type.
 */
package com.lorvevo.strideup.serviceapp

object NullContentType : (CachedMessage) -> Any? {
    override fun invoke(message: CachedMessage): Any? {
        return null
    }
}
