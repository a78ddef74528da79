/*
 * Delete callback for a thread's top-level row: invoking it passes that comment's id to
 * onDeleteComment.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.CommentThread
import kotlin.Unit

internal class DeleteThreadCommentAction(
    private val onDeleteComment: (Long) -> Unit,
    private val thread: CommentThread
) : () -> Unit {
    override fun invoke() {
        onDeleteComment(thread.comment.id)
    }
}
