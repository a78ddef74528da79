/*
 * Builds the ranking screen from state that CommunityViewModel exposes, collected in a
 * lifecycle-aware way: balance, top speed, total active seconds, per-faction distance and the
 * user's faction. A saveable tab index picks one of the RankBoard entries, or the faction view
 * when it is one past the last entry. The personal leaderboard is rebuilt only when its board or
 * inputs change, and the faction leaderboard only when faction data changes. Podium and RankRow
 * draw personal entries through valueLabel, which formats whatever metric the board ranks by.
 * FactionRow draws one faction with the user's share of its distance, and medalColor colors ranks
 * 1–3 across all three.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.R
import com.lorvevo.strideup.domain.Faction
import com.lorvevo.strideup.domain.FactionLeaderboard
import com.lorvevo.strideup.domain.FactionRank
import com.lorvevo.strideup.domain.Leaderboard
import com.lorvevo.strideup.domain.RankBoard
import com.lorvevo.strideup.domain.RankEntry
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.theme.carbonHigh
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt

// =====================================================
// 랭킹 — 상위 3명 포디움 + 전체 + 내 등수
// =====================================================
@Composable
fun RankingScreen(
    onBack: () -> Unit = {},
    model: CommunityViewModel = viewModel(factory = CommunityViewModel.factory),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen's lifecycle is below STARTED and any new value recomposes the screen.
    val balance by model.balance.collectAsStateWithLifecycle()
    val topSpeedKmh by model.topSpeedKmh.collectAsStateWithLifecycle()
    val totalActiveSec by model.totalActiveSec.collectAsStateWithLifecycle()
    val factionKm by model.factionKm.collectAsStateWithLifecycle()
    val myFaction by model.myFaction.collectAsStateWithLifecycle()
    // The MutableIntState itself is kept so the tabs item can write to it, while state reads its
    // value; rememberSaveable keeps the selected tab across configuration changes.
    val boardIndex = rememberSaveable { mutableIntStateOf(0) }
    val state by boardIndex
    val boards = RankBoard.entries
    // valueLabel's when has no else branch, so RankBoard has exactly three entries and the faction
    // tab gets index 3.
    val factionsTabIndex = boards.size
    val showFactions = state >= factionsTabIndex
    // coerceIn keeps the lookup in range when the faction tab (index 3) is selected, so board
    // falls back to the last entry and the personal list is still built, just not shown.
    val board = boards[state.coerceIn(0, boards.lastIndex)]
    val me = stringResource(R.string.rank_me)
    // 내 기록(top/activeSec/sup)이 바뀌면 그 보드의 순위도 다시 계산(remember)
    val list = remember(board, me, topSpeedKmh, totalActiveSec, balance) {
        Leaderboard.build(board, me, topSpeedKmh, totalActiveSec, balance)
    }
    // The faction rows are computed again only when the distance data or the user's faction
    // changes, not when the user switches tabs.
    val factionRows = remember(factionKm, myFaction) {
        FactionLeaderboard.build(factionKm, myFaction)
    }
    // Leaderboard.build must return an entry for which isMe() is true, because first throws
    // NoSuchElementException when none matches.
    val myRank = list.first { it.isMe() }
    // take(3) returns fewer items on a short list, and Podium then draws nothing.
    val top3 = list.take(3)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // Each screen section is an object whose Content is called with that object as receiver
        // inside its own lazy item.
        item { with(RankingHeaderItem(onBack)) { Content() } }
        // The tabs item gets the state holder rather than its value, so picking a tab writes
        // boardIndex and recomposes this screen.
        item { with(RankingBoardTabsItem(boardIndex)) { Content() } }
        if (showFactions) {
            item { FactionsSectionTitleItem() }
            val factionItem = FactionItem(factionRows)
            // Rows are keyed by faction id through RankingItemKey, and LazyColumn rejects
            // duplicate keys, so each faction may appear once.
            items(factionRows.size, key = RankingItemKey({ it.faction.id }, factionRows)) { factionItem(this, it) }
            // Leaving the builder here means the faction view shows no podium, no own-position
            // card and no personal rows.
            return@LazyColumn
        }
        item { with(RankingPodiumItem(top3, board)) { Content() } }
        item { with(RankingMyPositionItem(list, myRank, board)) { Content() } }
        val rankItem = RankItem(list, board)
        // Personal rows are keyed by name, so names in the built list have to be unique or
        // LazyColumn fails on a duplicate key.
        items(list.size, key = RankingItemKey({ it.name }, list)) { rankItem(this, it) }
    }
}

// 상위 3명 포디움 — 막대 높이로 순위 표현
@Composable
internal fun Podium(list: List<RankEntry>, board: RankBoard) {
    // With fewer than three entries the podium is skipped entirely, not drawn partly.
    if (list.size < 3) return
    // Places second, first and third from left to right with bar heights of 78, 104 and 62 dp, so
    // the winner stands tallest in the middle.
    val slots = listOf(list[1] to 78, list[0] to 104, list[2] to 62) // 2·1·3 단
    GlowCard(
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 18.dp),
        spacing = 0.dp,
    ) {
        // Bottom alignment lines up the bars' bases, so their different heights form steps.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            slots.forEach { (e, h) ->
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // The user's avatar gets a thicker volt ring; everyone else gets a thin ring
                    // in their medal color.
                    Box(
                        Modifier.size(38.dp)
                            .border(
                                if (e.isMe()) 2.dp else 1.dp,
                                if (e.isMe()) volt else medalColor(e.rank),
                                CircleShape,
                            )
                            .background(carbonHigh, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            e.monogram,
                            color = snow,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Text(
                        e.name,
                        color = if (e.isMe()) volt else silver,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // The bar is the medal color at 18% alpha with only the top corners rounded,
                    // and it carries the rank and value at its top.
                    Box(
                        Modifier.fillMaxWidth().height(h.dp)
                            .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                            .background(medalColor(e.rank).copy(alpha = 0.18f)),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        Column(
                            Modifier.padding(top = 9.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                "${e.rank}",
                                color = medalColor(e.rank),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Text(
                                valueLabel(e, board),
                                color = silver,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

// =====================================================
// 전체 순위 행 — 등수 색 + 프로필 + 값 (탭에 맞춰 값 표시)
// =====================================================
@Composable
internal fun RankRow(e: RankEntry, board: RankBoard) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (e.isMe()) volt.copy(alpha = 0.11f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Box(Modifier.width(28.dp), contentAlignment = Alignment.CenterStart) {
            // Only ranks 1–3 use medal colors; every lower rank is shown in slate.
            Text(
                "${e.rank}",
                color = if (e.rank <= 3) medalColor(e.rank) else slate,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
        }
        // The user's avatar is filled with volt, and its monogram switches to night so it still
        // reads against that fill.
        Box(
            Modifier.size(32.dp)
                .background(if (e.isMe()) volt else carbonHigh, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                e.monogram,
                color = if (e.isMe()) night else silver,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
        }
        Text(
            e.name,
            modifier = Modifier.weight(1f),
            color = if (e.isMe()) snow else silver,
            fontWeight = if (e.isMe()) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = valueLabel(e, board),
            color = if (e.isMe()) volt else snow,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Ranks 1, 2 and 3 map to gold, silver and bronze; any other value, including zero or negative,
 * gets the neutral gray.
 */
private fun medalColor(rank: Int): Color = when (rank) {
    1 -> Color(0xFFFFC24F) // 금
    2 -> Color(0xFFC8D2DA) // 은
    3 -> Color(0xFFD08A5A) // 동
    else -> Color(0xFF6B7480)
}

/** 보드별 값 표기 — 항목별 단위를 다르게 */
@Composable
internal fun valueLabel(e: RankEntry, board: RankBoard): String = when (board) {
    // One decimal in the default locale, e.g. 23.46 becomes "23.5 km/h".
    RankBoard.TOP_SPEED -> "%.1f km/h".format(e.topSpeedKmh)
    RankBoard.LONGEST_TIME -> durationLabel(e.activeSec)
    // Thousands are grouped and the fraction is rounded away, e.g. 12345.6 becomes "12,346 SUP".
    RankBoard.TOTAL_SUP -> "%,.0f SUP".format(e.sup)
}

/**
 * Integer division drops leftover seconds: 3725 gives h = 1 and m = 2, so "1h 2m", while 59 gives
 * "0m".
 */
private fun durationLabel(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}

// =====================================================
// 진영 누적 거리 순위 행. 내 진영 강조.
// =====================================================
@Composable
internal fun FactionRow(row: FactionRank) {
    // GlowCard is told to highlight the card when the row is the user's own faction.
    GlowCard(
        contentPadding = PaddingValues(14.dp),
        spacing = 9.dp,
        highlighted = row.isMine(),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            Box(Modifier.width(24.dp), contentAlignment = Alignment.CenterStart) {
                Text(
                    "${row.rank}",
                    color = if (row.rank <= 3) medalColor(row.rank) else slate,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            // 진영색 동그라미로 진영 구분
            Box(
                Modifier
                    .size(30.dp)
                    .background(Color(row.faction.accent).copy(alpha = 0.18f), CircleShape)
                    .border(1.dp, Color(row.faction.accent), CircleShape),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    row.faction.displayName,
                    color = snow,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.rank_faction_km, "%,.1f".format(row.km)),
                    color = silver,
                    fontSize = 11.sp,
                )
                // Only the user's own faction gets the extra volt label under its distance.
                if (row.isMine()) {
                    Text(
                        stringResource(R.string.rank_faction_mine),
                        color = volt,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            // 내가 진영에 기여한 거리 비율 막대
            Column(Modifier.width(96.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(
                    Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(50))
                        .background(carbonHigh),
                ) {
                    // myShare is the fill fraction of the 96 dp track; the 0.012 floor keeps a
                    // sliver of about 1.2 dp visible when the share is zero.
                    Box(
                        Modifier.fillMaxWidth(row.myShare.coerceAtLeast(0.012f)).height(5.dp)
                            .clip(RoundedCornerShape(50)).background(Color(row.faction.accent)),
                    )
                }
                Text(
                    stringResource(R.string.rank_faction_my_km, "%,.2f".format(row.myKm)),
                    color = slate,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
