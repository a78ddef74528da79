/*
 * Reply-selection callback used for each reply row, writing into the shared replyTo state captured
 * at construction.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.runtime.MutableState
import com.lorvevo.strideup.domain.Comment
import com.lorvevo.strideup.domain.CommentThread
import kotlin.Unit

internal class SelectReplyCommentAction(
    private val thread: CommentThread,
    private val replyTo: MutableState<Comment?>
) : () -> Unit {
    override fun invoke() {
        // Replying to a reply targets the thread's top-level comment.
        thread.comment.selectForReply()
    }

    /**
     * Assigning replyTo.value makes Compose recompose anything reading that state.
     */
    private fun Comment.selectForReply() {
        replyTo.value = this
    }
}
