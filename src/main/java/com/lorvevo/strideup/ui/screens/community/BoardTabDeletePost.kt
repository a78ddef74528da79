/*
 * Callback that asks the view model to delete the captured post by its id.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class BoardTabDeletePost(
    private val viewModel: CommunityViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        viewModel.deletePost(post.id)
    }
}
