/*
 * Renders one post of the board list by index and picks its card by post type. Flash posts get a
 * FlashRunCard with join, like, comments, delete and open callbacks, and other posts get a
 * TextPostCard with like, comments and delete. Each callback is a small function object remembered
 * under its inputs and the post, so it is rebuilt only when one of those changes.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorvevo.strideup.domain.Post

internal class BoardTabItemContent(
    private val items: List<Post>,
    private val viewModelInlined: CommunityViewModel,
    private val onOpenFlashInlined: (Long) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            // An index outside items throws IndexOutOfBoundsException.
            val post = items[index]
            if (post.isFlash) {
                val onToggleJoin = remember(viewModelInlined, post) { BoardTabToggleJoinFlash(viewModelInlined, post) }
                val onToggleLike = remember(viewModelInlined, post) { BoardTabToggleLike(viewModelInlined, post) }
                val onOpenComments = remember(viewModelInlined, post) { BoardTabOpenComments(viewModelInlined, post) }
                val onDelete = remember(viewModelInlined, post) { BoardTabDeletePost(viewModelInlined, post) }
                // Keyed on onOpenFlashInlined rather than the view model, because opening a flash
                // goes to the caller's function and not to the view model.
                val onOpenFlash = remember(onOpenFlashInlined, post) { BoardTabOpenFlash(onOpenFlashInlined, post) }
                FlashRunCard(
                    post,
                    onToggleJoin,
                    onToggleLike,
                    onOpenComments,
                    onDelete,
                    onOpenFlash,
                )
            } else {
                val onToggleLike = remember(viewModelInlined, post) { BoardTabToggleLikeAction(viewModelInlined, post) }
                val onOpenComments = remember(viewModelInlined, post) { BoardTabOpenCommentsAction(viewModelInlined, post) }
                val onDelete = remember(viewModelInlined, post) { BoardTabDeletePostAction(viewModelInlined, post) }
                TextPostCard(
                    post,
                    onToggleLike,
                    onOpenComments,
                    onDelete,
                )
            }
    }
}
