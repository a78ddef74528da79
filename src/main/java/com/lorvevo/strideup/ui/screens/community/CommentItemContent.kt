/*
 * Renders the list entry at an index as a column: the thread's top-level comment, then each reply
 * indented 30dp, with rows 9dp apart. Delete actions pass each row's own id to onDeleteComment.
 * Reply actions on any row write the thread's top-level comment into the shared replyTo state.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.domain.Comment
import com.lorvevo.strideup.domain.CommentThread
import kotlin.Unit

class CommentItemContent(
    private val items: List<CommentThread>,
    private val onDeleteComment: (Long) -> Unit,
    private val replyTo: MutableState<Comment?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val thread = items[index]
        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // Remembered per thread, so recomposition reuses one action until the thread changes.
            val selectForReply = remember(thread) {
                SelectThreadCommentAction(thread, replyTo)
            }

            // Also keyed on the callback, so a new onDeleteComment yields a new action.
            val deleteComment = remember(onDeleteComment, thread) {
                DeleteThreadCommentAction(onDeleteComment, thread)
            }

            CommentRow(
                comment = thread.comment,
                onSelectForReply = selectForReply,
                onDeleteComment = deleteComment
            )
            // With no replies, only the top-level row is shown.
            thread.replies.forEach { reply ->
                val selectReplyForReply = remember(thread) {
                    // Keyed only on thread because the action reads the thread, not the reply.
                    SelectReplyCommentAction(thread, replyTo)
                }

                val deleteReply = remember(onDeleteComment, reply) {
                    DeleteReplyCommentAction(onDeleteComment, reply)
                }

                CommentRow(
                    comment = reply,
                    onSelectForReply = selectReplyForReply,
                    onDeleteComment = deleteReply,
                    modifier = Modifier.padding(start = 30.dp)
                )
            }
        }
    }
}
