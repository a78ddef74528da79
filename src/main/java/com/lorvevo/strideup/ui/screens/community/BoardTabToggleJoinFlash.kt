/*
 * Callback that asks the view model to toggle joining the flash post, identified by its id.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class BoardTabToggleJoinFlash(
    private val viewModel: CommunityViewModel,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleJoinFlash(post.id)
    }
}
