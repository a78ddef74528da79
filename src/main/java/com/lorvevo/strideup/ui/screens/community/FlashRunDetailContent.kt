/*
 * Bundles the detail screen's inputs into an object that implements (LazyListScope) -> Unit, so it
 * can be passed wherever lazy list content is expected.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorvevo.strideup.domain.CommentThread
import com.lorvevo.strideup.domain.Post

class FlashRunDetailContent(val post: Post, val onBack: () -> Unit, val showMembers: MutableState<Boolean>, val model: CommunityViewModel, val threads: State<List<CommentThread>>) : (LazyListScope) -> Unit {
    /**
     * Each call passes every captured field unchanged to flashRunDetailLazyContent on the given
     * scope.
     */
    override fun invoke(scope: LazyListScope) = scope.flashRunDetailLazyContent(post, onBack, showMembers, model, threads)
}
