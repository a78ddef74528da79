/*
 * Callback that forwards the captured post's id to the onOpenFlash function given at construction.
 */
package com.lorvevo.strideup.ui.screens.community

import com.lorvevo.strideup.domain.Post

internal class BoardTabOpenFlash(
    private val onOpenFlash: (Long) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onOpenFlash(post.id)
    }
}
