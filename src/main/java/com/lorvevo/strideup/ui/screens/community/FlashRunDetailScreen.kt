/*
 * Shows one flash-run post by collecting the post and its comment threads from the community view
 * model, keyed on postId. While the post is null, the list holds only the header and a closed
 * notice. Otherwise FlashRunDetailContent adds six items in a fixed order, and each item delegates
 * to one of the cards defined below. Like and join taps go straight to the view model, keyed by
 * post id, and the chat card opens comments there. A local flag, set by the participants card and
 * cleared on dismiss, shows a members bottom sheet outside the list.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.CommentThread
import com.lorvevo.strideup.domain.Post
import com.lorvevo.strideup.ui.components.BarMeter
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.components.quietClickable
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One flash run: what, where and when, who has joined, its chat, and join / like. */
@Composable
fun FlashRunDetailScreen(
    postId: Long,
    onBack: () -> Unit,
    model: CommunityViewModel = viewModel(factory = CommunityViewModel.factory),
) {
    // remember(postId) keeps one flow per id, so a recomposition does not call model.post again
    // and restart collection; a new postId yields a new flow.
    val postFlow = remember(postId) { model.post(postId) }
    // Starts as null until the flow emits, so the null branch below shows before the first value
    // arrives as well as when the flow emits null.
    val post by postFlow.collectAsStateWithLifecycle(null)
    val threadsFlow = remember(postId) { model.threads(postId) }
    // Kept as a State rather than a delegated value, so it is passed down unread and only the chat
    // item, which reads threads.value, recomposes when comments change.
    val threads = threadsFlow.collectAsStateWithLifecycle(emptyList())
    // Plain remember, not rememberSaveable, so an open member sheet comes back closed after the
    // activity is recreated.
    val showMembers = remember { mutableStateOf(false) }
    CommentSheetHost(model)
    // A local copy of the delegated property, since Kotlin cannot smart-cast a delegated property;
    // the null checks below rely on this copy.
    val shown = post
    LazyColumn(
        Modifier.fillMaxSize().background(night),
        contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        if (shown == null) {
            item { FlashRunDetailHeaderItem(onBack) }
            item { EmptyText(stringResource(R.string.post_closed)) }
        } else {
            // FlashRunDetailContent is itself a function of LazyListScope, so calling it with this
            // adds its six items to this list.
            FlashRunDetailContent(shown, onBack, showMembers, model, threads)(this)
        }
    }
    // The sheet needs both the flag and a loaded post; dismissing clears the flag, and if the post
    // turns null the sheet disappears while the flag stays true.
    if (showMembers.value && shown != null) FlashMembersSheet(shown) { showMembers.value = false }
}

internal fun LazyListScope.flashRunDetailLazyContent(
    post: Post,
    onBack: () -> Unit,
    showMembers: MutableState<Boolean>,
    model: CommunityViewModel,
    threads: State<List<CommentThread>>,
) {
    item { FlashRunDetailHeaderItem(onBack) }
    item { FlashRunDetailHeroItem(post) }
    item { FlashRunDetailInfoItem(post) }
    item { FlashRunDetailParticipantsItem(post, showMembers) }
    item { FlashRunDetailChatItem(post, model, threads) }
    item { FlashRunDetailCtaItem(post, model) }
}

/**
 * Shared by every info grid. The pattern gives month.day and then 24-hour time, for example "3.7
 * 18:30", in the default time zone. The locale is fixed when this value is first initialised.
 */
private val flashTime = SimpleDateFormat("M.d HH:mm", Locale.getDefault())

@Composable
internal fun FlashHeroCard(post: Post) {
    // A closed post loses the glow and shows the closed label in slate, instead of the recruiting
    // label in volt.
    GlowCard(contentPadding = PaddingValues(20.dp), spacing = 8.dp, glow = !post.isClosed) {
        Text(
            stringResource(if (post.isClosed) R.string.post_closed else R.string.flash_recruiting),
            color = if (post.isClosed) slate else volt, fontSize = 11.sp,
        )
        Text(post.title, color = snow, fontSize = 22.sp)
        Text(post.body, color = silver, fontSize = 13.sp)
        Text(stringResource(R.string.flash_host, post.author), color = slate, fontSize = 12.sp)
    }
}

@Composable
internal fun FlashInfoGrid(post: Post) {
    GlowCard(contentPadding = PaddingValues(16.dp), spacing = 8.dp) {
        // Each label and value pair becomes a row in which the label takes the spare width; the
        // distance is formatted with one decimal in the default locale, so 5.0 reads "5.0 km" or
        // "5,0 km".
        listOf(
            R.string.flash_place to post.place,
            R.string.flash_time to flashTime.format(Date(post.startsAt)),
            R.string.flash_est_distance to "%.1f km".format(post.distanceKm),
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                Text(stringResource(label), Modifier.weight(1f), color = slate, fontSize = 12.sp)
                Text(value, color = snow, fontSize = 13.sp)
            }
        }
    }
}

@Composable
internal fun FlashParticipantsCard(post: Post, onClick: () -> Unit) {
    GlowCard(contentPadding = PaddingValues(16.dp), spacing = 8.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.flash_members), Modifier.weight(1f), color = snow, fontSize = 15.sp)
            Text(stringResource(R.string.post_slots, post.joinedCount, post.capacity), color = silver, fontSize = 12.sp)
        }
        // The fill fraction is joined over capacity, so 3 of 8 gives 0.375; a capacity of zero
        // shows an empty bar instead of dividing by zero.
        BarMeter(if (post.capacity > 0) post.joinedCount.toFloat() / post.capacity else 0f)
        Text(stringResource(R.string.flash_view_members), Modifier.quietClickable(onClick), color = volt, fontSize = 12.sp)
    }
}

@Composable
internal fun FlashChatCard(post: Post, threads: List<CommentThread>, onClick: () -> Unit) {
    GlowCard(contentPadding = PaddingValues(16.dp), spacing = 8.dp) {
        Text(stringResource(R.string.flash_chat), color = snow, fontSize = 15.sp)
        // Flattens each thread's comment and replies and takes the newest by createdAt; with no
        // comments, latest is null and the empty-comments text shows instead.
        val latest = threads.flatMap { listOf(it.comment) + it.replies }.maxByOrNull { it.createdAt }
        Text(
            latest?.let { stringResource(R.string.flash_chat_latest, it.author, it.body) }
                ?: stringResource(R.string.comments_empty),
            color = silver, fontSize = 12.sp,
        )
        GhostButton(stringResource(R.string.flash_enter_chat), onClick, Modifier.fillMaxWidth())
    }
}

@Composable
internal fun FlashCtaRow(post: Post, onLike: () -> Unit, onJoin: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        IconButton(onClick = onLike) {
            Icon(
                if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null, tint = if (post.liked) volt else silver,
            )
        }
        // Once the user has joined, the ghost button calls the same onJoin toggle and has no
        // enabled condition. The join button, by contrast, is off while the post is closed or
        // full.
        if (post.joined) {
            GhostButton(stringResource(R.string.flash_joined_cta), onJoin, Modifier.weight(1f), color = volt)
        } else {
            VoltButton(stringResource(R.string.flash_join_cta), onJoin, Modifier.weight(1f), enabled = !post.isClosed && !post.isFull)
        }
    }
}

/** Who is in: the host, the user once joined, and how many others. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FlashMembersSheet(post: Post, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = carbon) {
        Column(Modifier.padding(start = 18.dp, end = 18.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.flash_members), color = snow, fontSize = 16.sp)
            Text(stringResource(R.string.flash_host, post.author), color = volt, fontSize = 13.sp)
            // The user gets a separate line only when joined and not the author, since the author
            // already appears as host.
            val meToo = post.joined && !post.mine
            if (meToo) Text(stringResource(R.string.crew_you), color = snow, fontSize = 13.sp)
            // Subtracts one for the host and one more for a listed user, so joinedCount 5 with
            // meToo gives 3 others; zero or less shows no line.
            val others = post.joinedCount - 1 - (if (meToo) 1 else 0)
            if (others > 0) Text(stringResource(R.string.community_going, others), color = silver, fontSize = 13.sp)
        }
    }
}
