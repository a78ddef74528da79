/*
 * Same like toggle as BoardTabToggleLike, used by BoardTabItemContent for text posts instead.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class BoardTabToggleLikeAction(
    private val viewModel: CommunityViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLike(post.id)
    }
}
