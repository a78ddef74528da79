/*
 * Builds one lazy-list row by pairing the indexed post with five remembered no-argument actions
 * and passing them to FlashRunCard.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorvevo.strideup.domain.Post

/**
 * Item content of the flash-run list: renders one [FlashRunCard] per post,
 * binding each post callback to the post's id.
 */
class FlashRunWindowItem(
    private val items: List<Post>,
    private val onJoin: (Long) -> Unit,
    private val onLike: (Long) -> Unit,
    private val onComment: (Long) -> Unit,
    private val onDelete: (Long) -> Unit,
    private val onOpen: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws IndexOutOfBoundsException.
        val post = items[index]
        // Keyed on handler and post, each wrapper is rebuilt only when either changes, so
        // otherwise the same instance reaches the card.
        val join = remember(onJoin, post) { FlashRunWindowOnJoin(onJoin, post) }
        val like = remember(onLike, post) { FlashRunWindowOnLike(onLike, post) }
        val comment = remember(onComment, post) { FlashRunWindowOnComment(onComment, post) }
        val delete = remember(onDelete, post) { FlashRunWindowOnDelete(onDelete, post) }
        val open = remember(onOpen, post) { FlashRunWindowOnOpen(onOpen, post) }
        FlashRunCard(post, join, like, comment, delete, open)
    }
}
