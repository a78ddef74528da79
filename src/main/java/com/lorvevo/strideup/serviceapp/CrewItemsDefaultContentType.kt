/*
 * Content-type fallback that ignores its argument and always returns null.
 */
package com.lorvevo.strideup.serviceapp

internal val crewItemsDefaultContentType: (Any?) -> Nothing? = { null }
