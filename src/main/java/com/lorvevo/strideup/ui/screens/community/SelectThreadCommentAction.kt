/*
 * Reply-selection callback for a thread's top-level row: invoking it stores that comment in the
 * shared replyTo state.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.runtime.MutableState
import com.lorvevo.strideup.domain.Comment
import com.lorvevo.strideup.domain.CommentThread
import kotlin.Unit

internal class SelectThreadCommentAction(
    private val thread: CommentThread,
    private val replyTo: MutableState<Comment?>
) : () -> Unit {
    override fun invoke() {
        thread.comment.selectForReply()
    }

    /**
     * The state write notifies Compose readers of replyTo.
     */
    private fun Comment.selectForReply() {
        replyTo.value = this
    }
}
