/*
 * Wraps a (Long) -> Unit handler and a Post into a no-argument callback that, when invoked, passes
 * the post's id to the handler. The five classes share this shape and differ only in which handler
 * they hold; each reads post.id at call time, so a card can take plain () -> Unit actions.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class FlashRunWindowOnJoin(
    private val onJoin: (Long) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onJoin(post.id)
    }
}

internal class FlashRunWindowOnLike(
    private val onLike: (Long) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onLike(post.id)
    }
}

internal class FlashRunWindowOnComment(
    private val onComment: (Long) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onComment(post.id)
    }
}

internal class FlashRunWindowOnDelete(
    private val onDelete: (Long) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onDelete(post.id)
    }
}

internal class FlashRunWindowOnOpen(
    private val onOpen: (Long) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onOpen(post.id)
    }
}
