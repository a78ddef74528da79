/*
 * Maps a list index to the key of the message at that index.
 */
package com.lorvevo.strideup.serviceapp

class ChatItemKey(
    private val key: (CachedMessage) -> Any,
    private val items: List<CachedMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
