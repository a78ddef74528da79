/*
 * Callback that asks the view model to toggle the like on the captured post.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class BoardTabToggleLike(
    private val viewModel: CommunityViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLike(post.id)
    }
}
