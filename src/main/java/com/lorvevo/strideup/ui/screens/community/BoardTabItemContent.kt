package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lorvevo.strideup.domain.Post

/**
 * Draws one board post per index. Flash posts get a FlashRunCard with five handlers, and other
 * posts get a TextPostCard with three.
 */
internal class BoardTabItemContent(
    private val items: List<Post>,
    private val viewModelInlined: CommunityViewModel,
    private val onOpenFlashInlined: (Long) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Fold the scope and index change state into the skip mask
        var dirty = if (changed and 6 == 0) {
            // Scope is only compared when the caller left its bits unset. 4 marks it changed and 2
            // marks it the same.
            val scopeMask = if (composer.changed(scope)) {
                4
            } else {
                2
            }
            changed or scopeMask
        } else {
            changed
        }
        // Index is checked the same way in bits 48. For example, with changed = 0 and both inputs
        // unchanged, dirty = 0 or 2 or 16 = 18.
        if (changed and 48 == 0) {
            val indexMask = if (composer.changed(index)) {
                32
            } else {
                16
            }
            dirty = dirty or indexMask
        }
        // Skip only when the force bit is clear and bits 2, 16 and 128 are all set (146), so every
        // tracked input is the same.
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // items.get throws if index falls outside the list.
            val post = items.get(index)
            // Each branch has its own group key, so a post switching between flash and text drops
            // the other branch's remembered handlers instead of misreading its slots.
            composer.startReplaceGroup(-1385523659)
            if (post.isFlash) {
                composer.startReplaceGroup(-1385516561)
                // Each handler is kept in its own group. It is rebuilt only when the view model
                // instance or the post changes, so an unchanged post keeps the same lambda
                // instance.
                composer.startReplaceGroup(1756424210)
                var argsChanged = composer.changedInstance(viewModelInlined) or composer.changed(post)
                var value = composer.rememberedValue()
                // Composer.Empty marks a slot being filled for the first time.
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabToggleJoinFlash(viewModelInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onToggleJoin = value as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1756426541)
                argsChanged = composer.changedInstance(viewModelInlined) or composer.changed(post)
                value = composer.rememberedValue()
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabToggleLike(viewModelInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onToggleLike = value as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1756428815)
                argsChanged = composer.changedInstance(viewModelInlined) or composer.changed(post)
                value = composer.rememberedValue()
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabOpenComments(viewModelInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onOpenComments = value as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1756431117)
                argsChanged = composer.changedInstance(viewModelInlined) or composer.changed(post)
                value = composer.rememberedValue()
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabDeletePost(viewModelInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onDelete = value as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1756433284)
                // This handler depends on the caller's callback instead of the view model, so a
                // new onOpenFlash also rebuilds it.
                argsChanged = composer.changed(onOpenFlashInlined) or composer.changed(post)
                value = composer.rememberedValue()
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabOpenFlash(onOpenFlashInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onOpenFlash = value as () -> Unit
                composer.endReplaceGroup()
                // Defaults mask 0 means every argument is supplied.
                FlashRunCard(
                    post,
                    onToggleJoin,
                    onToggleLike,
                    onOpenComments,
                    onDelete,
                    onOpenFlash,
                    composer,
                    0,
                    0,
                )
                composer.endReplaceGroup()
            } else {
                // Text posts use their own handler classes and group keys, so their slots never
                // collide with the flash branch.
                composer.startReplaceGroup(-1385063341)
                composer.startReplaceGroup(1756438957)
                var argsChanged = composer.changedInstance(viewModelInlined) or composer.changed(post)
                var value = composer.rememberedValue()
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabToggleLikeAction(viewModelInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onToggleLike = value as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1756441231)
                argsChanged = composer.changedInstance(viewModelInlined) or composer.changed(post)
                value = composer.rememberedValue()
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabOpenCommentsAction(viewModelInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onOpenComments = value as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1756443533)
                argsChanged = composer.changedInstance(viewModelInlined) or composer.changed(post)
                value = composer.rememberedValue()
                if (argsChanged or (value == Composer.Empty)) {
                    value = BoardTabDeletePostAction(viewModelInlined, post)
                    composer.updateRememberedValue(value)
                }
                val onDelete = value as () -> Unit
                composer.endReplaceGroup()
                TextPostCard(
                    post,
                    onToggleLike,
                    onOpenComments,
                    onDelete,
                    composer,
                    0,
                    0,
                )
                composer.endReplaceGroup()
            }
            // Closes the outer group opened before the branch. It must come before the trace end
            // so starts and ends stay nested.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
