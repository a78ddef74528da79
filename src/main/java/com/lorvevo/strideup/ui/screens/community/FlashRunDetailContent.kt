package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorvevo.strideup.domain.CommentThread
import com.lorvevo.strideup.domain.Post

/**
 * Holds the post, back callback, member-sheet flag, model and thread list so the lazy list content
 * can be built from them.
 */
class FlashRunDetailScreenExternalSyntheticLambda7(val post: Post, val onBack: () -> Unit, val showMembers: MutableState<Boolean>, val model: CommunityViewModel, val threads: State<List<CommentThread>>) : Function1<Any?, Any?> {
    /**
     * The argument must be a LazyListScope; anything else throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = (p1 as LazyListScope).flashRunDetailLazyContent(post, onBack, showMembers, model, threads)
}
