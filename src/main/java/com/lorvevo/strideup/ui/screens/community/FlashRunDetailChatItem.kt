/*
 * Shows a post's comment threads in a chat card. Reading threads.value here makes thread changes
 * recompose it, and the card's callback opens that post's comments.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorvevo.strideup.domain.CommentThread
import com.lorvevo.strideup.domain.Post

@Composable
internal fun FlashRunDetailChatItem(post: Post, model: CommunityViewModel, threads: State<List<CommentThread>>) { FlashChatCard(post, threads.value) { model.openComments(post.id) } }
