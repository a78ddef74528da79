/*
 * Same open-comments callback as BoardTabOpenComments; BoardTabItemContent passes this one to
 * TextPostCard instead.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class BoardTabOpenCommentsAction(
    private val viewModel: CommunityViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        viewModel.openComments(post.id)
    }
}
