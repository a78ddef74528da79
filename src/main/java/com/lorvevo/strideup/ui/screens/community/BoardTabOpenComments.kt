/*
 * Callback that asks the view model to open comments for the captured post's id.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class BoardTabOpenComments(
    private val viewModel: CommunityViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        viewModel.openComments(post.id)
    }
}
