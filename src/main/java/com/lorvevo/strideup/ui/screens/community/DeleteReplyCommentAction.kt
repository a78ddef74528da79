/*
 * Delete callback for a reply row: invoking it passes that reply's id to onDeleteComment.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Comment
import kotlin.Unit

internal class DeleteReplyCommentAction(
    private val onDeleteComment: (Long) -> Unit,
    private val reply: Comment
) : () -> Unit {
    override fun invoke() {
        onDeleteComment(reply.id)
    }
}
