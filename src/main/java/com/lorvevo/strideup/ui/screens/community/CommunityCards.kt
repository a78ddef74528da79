package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Comment
import com.lorvevo.strideup.domain.Post
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.components.quietClickable
import com.lorvevo.strideup.ui.guide.guideTarget
import com.lorvevo.strideup.ui.theme.alert
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun EmptyText(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = slate, fontSize = 13.sp)
}

/** Tabs in a row; [selected] is an index into [options]. */
@Composable
internal fun SegmentedTabs(options: List<String>, selected: Int, guideKeys: Map<Int, String> = emptyMap(), onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        options.forEachIndexed { index, label ->
            Surface(
                onClick = { onSelect(index) },
                modifier = Modifier.weight(1f).then(guideKeys[index]?.let { Modifier.guideTarget(it) } ?: Modifier),
                shape = RoundedCornerShape(12.dp),
                color = if (index == selected) volt else carbon,
            ) {
                Text(
                    label, Modifier.padding(vertical = 9.dp).fillMaxWidth(),
                    color = if (index == selected) carbon else silver, fontSize = 12.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}

@Composable
internal fun LazyItemScope.FactionsSectionTitleItem() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.rank_faction_title), color = snow, fontSize = 16.sp)
        Text(stringResource(R.string.rank_faction_body), color = silver, fontSize = 12.sp)
    }
}

private val postTime = SimpleDateFormat("M.d HH:mm", Locale.getDefault())

@Composable
private fun PostActions(post: Post, onLike: () -> Unit, onOpenComments: () -> Unit, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        IconButton(onClick = onLike, modifier = Modifier.testTag("like-${post.id}")) {
            Icon(
                if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null, tint = if (post.liked) volt else silver, modifier = Modifier.size(18.dp),
            )
        }
        Text("${post.likes}", color = silver, fontSize = 12.sp)
        IconButton(onClick = onOpenComments, modifier = Modifier.testTag("comments-${post.id}")) {
            Icon(Icons.Filled.ChatBubbleOutline, contentDescription = stringResource(R.string.comments_open),
                tint = silver, modifier = Modifier.size(18.dp))
        }
        Text("${post.commentCount}", color = silver, fontSize = 12.sp)
        if (post.mine) {
            Row(Modifier.weight(1f)) {}
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.post_delete), tint = slate,
                    modifier = Modifier.size(18.dp))
            }
        }
    }
}

@Composable
internal fun TextPostCard(post: Post, onLike: () -> Unit, onOpenComments: () -> Unit, onDelete: () -> Unit) {
    GlowCard(contentPadding = PaddingValues(16.dp), spacing = 6.dp) {
        Text("${post.category.label()} · ${post.author} · ${postTime.format(Date(post.createdAt))}",
            color = slate, fontSize = 11.sp)
        Text(post.title, color = snow, fontSize = 15.sp)
        Text(post.body, color = silver, fontSize = 13.sp)
        PostActions(post, onLike, onOpenComments, onDelete)
    }
}

/** A flash run: where, when and who; join or leave while it is open, [onManage] opens its detail. */
@Composable
internal fun FlashRunCard(
    post: Post,
    onJoinFlash: () -> Unit,
    onLike: () -> Unit,
    onOpenComments: () -> Unit,
    onDelete: () -> Unit,
    onManage: () -> Unit,
) {
    GlowCard(contentPadding = PaddingValues(16.dp), spacing = 8.dp, glow = !post.isClosed) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(post.category.label(), Modifier.weight(1f), color = volt, fontSize = 11.sp)
            when {
                post.isClosed -> Text(stringResource(R.string.flash_closed_badge), color = slate, fontSize = 11.sp)
                post.isFull -> Text(stringResource(R.string.flash_full_badge), color = alert, fontSize = 11.sp)
            }
        }
        Text(post.title, Modifier.quietClickable(onManage), color = snow, fontSize = 16.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(Icons.Filled.Place, contentDescription = null, tint = silver, modifier = Modifier.size(14.dp))
            Text("${post.place} · ${postTime.format(Date(post.startsAt))} · %.1f km".format(post.distanceKm),
                color = silver, fontSize = 12.sp)
        }
        Text(stringResource(R.string.post_slots, post.joinedCount, post.capacity), color = silver, fontSize = 12.sp)
        if (post.joined) {
            GhostButton(stringResource(R.string.post_joined), onJoinFlash, Modifier.fillMaxWidth(), color = volt)
        } else {
            VoltButton(stringResource(R.string.post_join), onJoinFlash, Modifier.fillMaxWidth(),
                enabled = !post.isClosed && !post.isFull)
        }
        PostActions(post, onLike, onOpenComments, onDelete)
    }
}

@Composable
internal fun CommentRow(
    comment: Comment,
    onSelectForReply: () -> Unit,
    onDeleteComment: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f).quietClickable(onSelectForReply), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(comment.author, color = volt, fontSize = 11.sp)
            Text(comment.body, color = snow, fontSize = 13.sp)
            Text(stringResource(R.string.comments_reply), color = slate, fontSize = 11.sp)
        }
        if (comment.mine) {
            IconButton(onClick = onDeleteComment) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.post_delete), tint = slate,
                    modifier = Modifier.size(16.dp))
            }
        }
    }
}

/** The comment sheet of the post the view model has open: threads, reply target and a composer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CommentSheetHost(viewModel: CommunityViewModel) {
    val postId by viewModel.commentsPostId.collectAsStateWithLifecycle()
    if (postId == null) return
    val threads by viewModel.commentThreads.collectAsStateWithLifecycle()
    val replyTo = remember(postId) { mutableStateOf<Comment?>(null) }
    var draft by remember(postId) { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = viewModel::closeComments, containerColor = carbon) {
        Column(Modifier.padding(horizontal = 18.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.comments_title), color = snow, fontSize = 16.sp)
            if (threads.isEmpty()) EmptyText(stringResource(R.string.comments_empty))
            val row = CommentItemContent(threads, viewModel::deleteComment, replyTo)
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(threads.size, key = { threads[it].comment.id }) { row(this, it) }
            }
            replyTo.value?.let {
                Text(stringResource(R.string.comments_replying_to, it.author), Modifier.quietClickable { replyTo.value = null },
                    color = volt, fontSize = 11.sp)
            }
            Row(Modifier.padding(bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    draft, { draft = it }, Modifier.weight(1f).testTag("comment-input"),
                    placeholder = {
                        Text(stringResource(if (replyTo.value == null) R.string.comments_hint else R.string.comments_reply_hint))
                    },
                    singleLine = true,
                )
                IconButton(
                    onClick = {
                        viewModel.addComment(draft, replyTo.value?.id)
                        draft = ""
                        replyTo.value = null
                    },
                    enabled = draft.isNotBlank(),
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.comments_send), tint = volt) }
            }
        }
    }
}
