/*
 * Maps a list index to the content type of the message at that index.
 */
package com.lorvevo.strideup.serviceapp

class ChatItemContentType(
    private val contentType: (CachedMessage) -> Any?,
    private val items: List<CachedMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
