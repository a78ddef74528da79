/*
 * Renders one crew's board as a Compose screen driven by CommunityViewModel state. It collects the
 * crew list, the joined crew ids and a per-crew post flow, looks the crew up by id and derives
 * membership from the joined set. Posts are re-sorted only when the post list changes, then laid
 * out in a lazy list: a header row, then either a no-crew message or the crew card followed by
 * flash run or text post cards. Card actions call back into the view model, while navigation
 * leaves through the lambda parameters. Members also get a floating write button stacked over the
 * list in the same Box.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Post
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.ui.components.AvatarStack
import com.lorvevo.strideup.ui.components.DarkIconButton
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.HexBadge
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.components.quietClickable
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

/** The crew board: one crew's header, its posts and flash runs, and the
 *  entry points to join the crew, join flash runs, and open the lobby. */
@Composable
fun CrewBoardScreen(
    crewId: String,
    onBack: () -> Unit = {},
    onEnterParty: (crewId: String) -> Unit = {},
    onPostAnnouncement: (crewId: String) -> Unit = {},
    onOpenFlashDetail: (postId: Long) -> Unit = {},
    viewModel: CommunityViewModel = viewModel(factory = CommunityViewModel.factory),
) {
    val crews by viewModel.crews.collectAsStateWithLifecycle()
    val joinedIds by viewModel.joinedCrewIds.collectAsStateWithLifecycle()
    // Keyed on crewId so the flow is obtained once per crew; if crewPosts hands back a new flow on
    // each call, calling it on every recomposition would restart collection each time.
    val postsFlow = remember(crewId) { viewModel.crewPosts(crewId) }
    // Starts as an empty list, so until the first emission a known crew shows the empty-board
    // text.
    val posts by postsFlow.collectAsStateWithLifecycle(initialValue = emptyList())

    // Null while crews has not loaded or when no crew matches the id, which selects the no-crew
    // branch below.
    val crew = crews.firstOrNull { it.id == crewId }
    val isMember = crewId in joinedIds
    // Open flash runs first, then newest first.
    val shown = remember(posts) {
        // Descending on a Boolean puts true first, and ties fall back to createdAt descending.
        // Example: open flash at 5, text at 9, closed flash at 7 sorts to open flash 5, text 9,
        // closed flash 7.
        posts.sortedWith(compareByDescending<Post> { it.isFlash && !it.isClosed }.thenByDescending { it.createdAt })
    }

    CommentSheetHost(viewModel)

    Box(Modifier.fillMaxSize()) {
        // Members get extra bottom room for the floating write button.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = if (isMember) 92.dp else 26.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DarkIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), onBack)
                // Shows an empty title while the crew is still null.
                Text(crew?.name.orEmpty(), Modifier.weight(1f), color = snow, fontSize = 21.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp)
            }
        }

        // With no crew, posts are not listed even if some have already arrived.
        if (crew == null) {
            item { EmptyText(stringResource(R.string.community_no_crew_yet)) }
        } else {
            item {
                GlowCard(contentPadding = PaddingValues(18.dp), spacing = 13.dp, glow = true) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                        HexBadge(crew.monogram, size = 52.dp)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            // A blank tagline falls back to the preview tag string.
                            Text(crew.tagline.ifBlank { stringResource(R.string.crew_create_preview_tag) }, color = snow, style = MaterialTheme.typography.bodyMedium)
                            // The area is appended with a " · " separator only when it is not
                            // blank; otherwise nothing is added.
                            Text(stringResource(R.string.community_members, crew.memberCount) + crew.area.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), color = silver, fontSize = 11.sp)
                        }
                        // Integer division, so 47 members passes 4 and fewer than 10 passes 0.
                        AvatarStack(3, crew.memberCount / 10, size = 22.dp)
                    }
                    // Passes one more than the roster size, so a roster of 3 asks for the bonus at
                    // 4.
                    Text(stringResource(R.string.crew_boost, RewardEconomy.partyBonusPercent(crew.roster.size + 1)), color = volt, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // Once toggleJoin updates joinedIds, isMember flips, this card swaps to the
                    // lobby button and the floating write button appears.
                    if (isMember) {
                        VoltButton(stringResource(R.string.crew_open_lobby), onClick = { onEnterParty(crewId) }, modifier = Modifier.fillMaxWidth())
                    } else {
                        GhostButton(stringResource(R.string.community_join_crew), onClick = { viewModel.toggleJoin(crewId) }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }

            if (shown.isEmpty()) {
                item { EmptyText(stringResource(R.string.crew_board_empty)) }
            } else {
                // Keys come from post ids, so ids must be unique within the list (LazyColumn
                // rejects duplicate keys); keys also let item state follow a post when re-sorting
                // moves it.
                items(shown.size, key = { shown[it].id }) { i ->
                    val post = shown[i]
                    // Closed flash runs still use the flash card; only flash cards get join and
                    // manage actions.
                    if (post.isFlash) {
                        FlashRunCard(
                            post = post,
                            onJoinFlash = { viewModel.toggleJoinFlash(post.id) },
                            onLike = { viewModel.toggleLike(post.id) },
                            onOpenComments = { viewModel.openComments(post.id) },
                            onDelete = { viewModel.deletePost(post.id) },
                            onManage = { onOpenFlashDetail(post.id) },
                        )
                    } else {
                        TextPostCard(
                            post = post,
                            onLike = { viewModel.toggleLike(post.id) },
                            onOpenComments = { viewModel.openComments(post.id) },
                            onDelete = { viewModel.deletePost(post.id) },
                        )
                    }
                }
            }
        }
        }
        // Drawn after the LazyColumn in the Box, so it sits on top at the bottom end; the 92.dp
        // list padding keeps the last card from hiding under it.
        if (isMember) {
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 20.dp)
                    .clip(RoundedCornerShape(50))
                    .background(volt)
                    .quietClickable { onPostAnnouncement(crewId) }
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // No content description, since the text beside it already labels the button.
                Icon(Icons.Filled.Add, contentDescription = null, tint = night, modifier = Modifier.size(17.dp))
                Text(stringResource(R.string.post_write), color = night, fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
