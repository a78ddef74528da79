/*
 * Builds the service app's Compose UI. ServiceAppRoot waits for start-up and then collects the
 * view model's flows once, passing most of them down as State objects that the pages read
 * themselves. A pending account deletion takes the whole screen. Otherwise an open crew's chat
 * does, and otherwise one of four tab pages chosen by a saved index. Pages act through the view
 * model or GpsRecordingService's companion, and most of their buttons are disabled while the view
 * model is busy. Dialogs are shown and hidden by local remembered flags or staged values.
 */
package com.lorvevo.strideup.serviceapp

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.ui.StepPermissions
import com.lorvevo.strideup.ui.theme.alert
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first

/** The service app: its start-up until the store is open, then the deletion page, the chat or the four pages. */
@Composable
fun ServiceAppRoot() {
    // Until start-up reports Ready, only the start-up page is shown, with a retry action.
    val startup by ActivityServices.startup.state.collectAsStateWithLifecycle()
    if (startup != StartupState.Ready) {
        StartupPage(startup, ActivityServices::retryStartup)
        return
    }
    // Made only now: the view model reads the store and the vault that start-up opens.
    val vm: ServiceViewModel = viewModel()
    // Kept as State rather than delegated, so the pages that receive them read the current value
    // on their own.
    val account = vm.account.collectAsStateWithLifecycle()
    val busy = vm.busy.collectAsStateWithLifecycle()
    val live = vm.recording.collectAsStateWithLifecycle()
    val pending by vm.pendingDeletion.collectAsStateWithLifecycle()
    val issue by vm.deletionIssue.collectAsStateWithLifecycle()
    val crew by vm.selectedCrew.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val recoveryCode by vm.recoveryCode.collectAsStateWithLifecycle()
    val openRequest by CrewPush.openRequest.collectAsStateWithLifecycle()
    // 0 home, 1 records, 2 crews, 3 account. Saveable, so the tab survives recreation.
    var page by rememberSaveable { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    // Shared by the sign-in form and both deletion paths; cleared whenever the signed-in user
    // changes.
    val password = remember { mutableStateOf("") }

    // showSnackbar suspends until the message is dismissed or times out; the error is cleared only
    // then, and a new error restarts the effect.
    LaunchedEffect(error) { error?.let { snackbar.showSnackbar(it); vm.error.value = null } }
    LaunchedEffect(notice) { notice?.let { snackbar.showSnackbar(it); vm.notice.value = null } }
    // Keyed on the request's id, so each push open runs once; a newer request cancels one still
    // waiting.
    LaunchedEffect(openRequest?.id) {
        val request = openRequest ?: return@LaunchedEffect
        // Waits until the view model is not busy before opening the notification's target, then
        // clears the request and switches to the crews tab.
        snapshotFlow { busy.value }.first { !it }
        vm.openNotification(request.data)
        CrewPush.openRequest.value = null
        page = 2
    }
    // Runs on the first composition and on every sign-in, sign-out or account switch.
    LaunchedEffect(account.value?.userId) { password.value = "" }

    Scaffold(
        containerColor = night,
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (pending == null && crew == null) {
                // The tab bar is hidden while the deletion page or a chat is shown.
                NavigationBar(containerColor = carbon) {
                    listOf("홈" to Icons.Filled.DirectionsRun, "기록" to Icons.Filled.Map, "크루" to Icons.Filled.Groups,
                        "계정" to Icons.Filled.AccountCircle).forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(page == index, { page = index }, { Icon(icon, label) }, label = { Text(label) })
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Local copies of the delegated values so the when branches can use them as non-null.
            val deletion = pending
            val open = crew
            // Order sets priority: a pending deletion hides an open chat, and a chat hides the
            // tabs.
            when {
                deletion != null -> DeletionRecoveryPage(deletion, issue, vm, busy, password)
                open != null -> ChatPage(open, vm, account, busy)
                page == 0 -> HomePage(live, account, busy, onRecords = { page = 1 }, onAccount = { page = 3 })
                page == 1 -> RecordsPage(vm)
                page == 2 -> CrewsPage(vm, account, busy)
                else -> AccountPage(vm, account, busy, live, password)
            }
        }
        // Back on any other tab returns home. On the home tab, or while the deletion page or chat
        // is shown, this handler is not installed.
        if (page != 0 && pending == null && crew == null) BackHandler { page = 0 }
    }
    // The dialog ignores outside taps and back; only the confirm button clears the code and closes
    // it.
    recoveryCode?.let { code ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton({ vm.recoveryCode.value = null }) { Text("보관했어요") } },
            title = { Text("백업 코드") },
            text = { Text("비밀번호를 잊었을 때 이 코드로 계정을 복구할 수 있어요. 안전한 곳에 적어 두세요.\n\n$code") },
        )
    }
}

/** A titled block of the pages. */
@Composable
internal fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = carbon) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

private val listPadding = PaddingValues(16.dp)

// ---- home ----

@Composable
private fun HomePage(
    live: State<LiveRecording>,
    account: State<AccountSession?>,
    busy: State<Boolean>,
    onRecords: () -> Unit,
    onAccount: () -> Unit,
) {
    val context = LocalContext.current
    // Returns an action that checks permissions and starts recording only once fine location is
    // granted.
    val permissions = rememberRunPermissions { GpsRecordingService.start(context) }
    val state = live.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { HomeHeaderItem(live, account) }
        // The recovery item appears only while a stopped run is being saved as interrupted, or
        // after that failed.
        if (state.recovering || state.recoveryFailed) item { HomeRecoveryItem(live) }
        item {
            Panel {
                val run = state.run
                if (run != null) {
                    // Example: 5234 m, 3 725 000 ms and 1234 steps give "5.23 km · 1:02:05 ·
                    // 1,234걸음".
                    Text("%.2f km · %s · %,d걸음".format(run.distanceMeters / 1000, duration(run.activeMillis), run.steps),
                        color = volt, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                when {
                    // During recovery this replaces the start button. It is disabled while
                    // recovering and enabled only after a failure, when it asks the companion to
                    // retry.
                    state.recovering || state.recoveryFailed -> Button(
                        { RetryRecoveryReference(GpsRecordingService)() }, Modifier.fillMaxWidth(),
                        enabled = state.recoveryFailed,
                    ) { RecoveryLabel(live)(this) }
                    // Disabled while the view model is busy or a start is still being prepared,
                    // which keeps a second tap from starting twice.
                    run == null -> Button(
                        permissions, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !busy.value && !state.starting,
                    ) { StartLabel(live)(this) }
                    else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One button toggles: resume when paused, pause otherwise. Both buttons
                        // are disabled while the final save is running.
                        OutlinedButton(
                            { if (run.status == "paused") GpsRecordingService.resume(context) else GpsRecordingService.pause(context) },
                            Modifier.weight(1f), enabled = !state.saving,
                        ) { ResumeLabel(live)(this) }
                        Button({ GpsRecordingService.finish(context) }, Modifier.weight(1f), enabled = !state.saving) {
                            StopLabel(live)(this)
                        }
                    }
                }
            }
        }
        item { RecordsItem(onRecords)(this) }
        // The account shortcut appears only when signed out.
        if (account.value == null) item { AccountItem(onAccount)(this) }
    }
}

private fun duration(millis: Long): String {
    val seconds = millis / 1000
    // Hours are not capped. Example: 3 725 000 ms is 3725 s, which gives "1:02:05", and 100 hours
    // prints as "100:00:00".
    return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

// ---- records ----

@Composable
private fun RecordsPage(vm: ServiceViewModel) {
    val runs by vm.runs.collectAsStateWithLifecycle()
    var shown by remember { mutableStateOf<String?>(null) }
    // Remembered so the formatter is built once per page, with a Korean locale.
    val format = remember { SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("내가 지나온 길", style = MaterialTheme.typography.headlineSmall) }
        if (runs.isEmpty()) item { Text("아직 저장된 러닝이 없어요.", color = silver) }
        // Keyed by run id, so a row keeps its state as runs are added or reordered.
        items(runs, key = { it.id }) { run ->
            Panel {
                Row(Modifier.fillMaxWidth().testTag("run-${run.id}")) {
                    Text(format.format(Date(run.startedAt)), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // Any sync status other than synced or failed is shown as waiting.
                    Text(
                        when (run.syncStatus) { "synced" -> "동기화됨"; "failed" -> "동기화 실패"; else -> "동기화 대기" },
                        color = if (run.syncStatus == "failed") alert else silver,
                    )
                }
                Text("%.2f km · %s · %,d걸음".format(run.distanceMeters / 1000, duration(run.activeMillis), run.steps))
                if (run.syncError.isNotEmpty()) Text(run.syncError, color = alert)
                // shown holds a single id, so opening one route closes another, and tapping the
                // same run again closes it.
                TextButton({ shown = if (shown == run.id) null else run.id }) { Text(if (shown == run.id) "경로 닫기" else "경로 보기") }
                if (shown == run.id) RouteMap(run)
            }
        }
    }
}

/** The run's route, each part drawn on its own (a gap in the fixes leaves a gap in the line). */
@Composable
private fun RouteMap(run: TrackedRun) {
    // Parsed and split again only when the run's track text changes.
    val segments = remember(run.trackJson) { displayRouteSegments(parseTrack(run.trackJson)) }
    if (segments.isEmpty()) {
        Text("경로로 그릴 GPS 기록이 없어요.", color = silver)
        return
    }
    // The bounds are taken over all segments, so every part shares one scale.
    val points = segments.flatten()
    val minLat = points.minOf { it.lat }; val maxLat = points.maxOf { it.lat }
    val minLng = points.minOf { it.lng }; val maxLng = points.maxOf { it.lng }
    Canvas(Modifier.fillMaxWidth().height(200.dp).background(night, RoundedCornerShape(12.dp)).testTag("route")) {
        // One span for both axes keeps the route's shape. The 1e-6 floor keeps a route of
        // identical points from dividing by zero.
        val span = maxOf(maxLat - minLat, maxLng - minLng, 1e-6)
        // Maps longitude to x and latitude to y, from the bottom edge, with a 16 px margin. Both
        // use the smaller side, so the route may not fill the full width.
        fun at(p: TrackPoint) = Offset(
            (16 + (p.lng - minLng) / span * (size.minDimension - 32)).toFloat(),
            (size.height - 16 - (p.lat - minLat) / span * (size.minDimension - 32)).toFloat(),
        )
        segments.forEach { segment ->
            val path = Path().apply {
                moveTo(at(segment.first()).x, at(segment.first()).y)
                segment.drop(1).forEach { lineTo(at(it).x, at(it).y) }
            }
            drawPath(path, volt, style = Stroke(4.dp.toPx()))
            // A path of only moveTo draws nothing, so a one-point segment is drawn as a dot.
            if (segment.size == 1) drawCircle(volt, 4.dp.toPx(), at(segment.first()))
        }
    }
}

// ---- crews ----

@Composable
private fun CrewsPage(vm: ServiceViewModel, account: State<AccountSession?>, busy: State<Boolean>) {
    val crews by vm.crews.collectAsStateWithLifecycle()
    val unread = vm.unreadCounts.collectAsStateWithLifecycle()
    val inviteCode by vm.inviteCode.collectAsStateWithLifecycle()
    val code = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    val description = rememberSaveable { mutableStateOf("") }
    // Polls only while signed in and while this page is composed. Keyed on the user id, it
    // restarts on an account switch and is cancelled when the page leaves.
    LaunchedEffect(account.value?.userId) { if (account.value != null) pollCrewCounts(vm) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Signed out, the list holds only this notice; return ends the list builder before the
        // crew rows.
        if (account.value == null) {
            item { Panel { Text("크루는 로그인한 뒤에 함께할 수 있어요.", color = silver) } }
            return@LazyColumn
        }
        item { CrewsPageItemContent(code, vm, busy) }
        val rows = CrewsItemContent(crews, vm, unread)
        items(crews.size, key = CrewsItemsKey({ it.id }, crews), contentType = CrewsItemsContentType(CrewsItemsDefaultKey, crews)) {
            rows(this, it)
        }
        item {
            Panel {
                Text("새 크루 만들기", fontWeight = FontWeight.Bold)
                // Input is cut as it is typed: 40 characters for the name, 200 for the
                // description.
                OutlinedTextField(name.value, { name.value = it.take(40) }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("크루 이름") })
                OutlinedTextField(description.value, { description.value = it.take(200) }, Modifier.fillMaxWidth(),
                    label = { Text("소개") })
                // Sends trimmed values and clears both fields at once, whatever the request's
                // outcome.
                Button(
                    { vm.createCrew(name.value.trim(), description.value.trim()); name.value = ""; description.value = "" },
                    enabled = name.value.isNotBlank() && !busy.value,
                ) { Text("만들기") }
                inviteCode?.let { InviteCodeText(it) }
            }
        }
    }
}

@Composable
private fun InviteCodeText(code: String) {
    Text("초대 코드", color = silver)
    Text(code, Modifier.testTag("invite-code"), color = volt, fontWeight = FontWeight.Bold)
}

@Composable
internal fun CrewsPageCrewCardContent(crew: CachedCrew, unread: State<Map<String, Int>>) {
    // A crew missing from the unread map counts as 0, and the badge appears only above 0.
    val count = unread.value[crew.id] ?: 0
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(crew.name, fontWeight = FontWeight.Bold)
            if (crew.description.isNotEmpty()) Text(crew.description, color = silver)
            // Any role other than "owner" is shown as member.
            Text(if (crew.role == "owner") "운영자" else "멤버", color = silver, fontSize = 12.sp)
        }
        if (count > 0) Text("$count", color = night, modifier = Modifier.background(volt, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp))
    }
}

// ---- chat ----

@Composable
private fun ChatPage(crew: CachedCrew, vm: ServiceViewModel, account: State<AccountSession?>, busy: State<Boolean>) {
    // Read once per composition: the row builders and the items calls below index the same lists.
    val messages = vm.messages.collectAsStateWithLifecycle().value
    // Read once per composition, like messages, because the row builder and keys below index this
    // list.
    val outbox = vm.outbox.collectAsStateWithLifecycle().value
    val readCounts = vm.readCounts.collectAsStateWithLifecycle()
    val olderAvailable by vm.olderAvailable.collectAsStateWithLifecycle()
    val connected by vm.connected.collectAsStateWithLifecycle()
    // Tapping a message sets it here, which opens MessageActions.
    val selected = remember { mutableStateOf<CachedMessage?>(null) }
    val draft = rememberSaveable { mutableStateOf("") }
    val manage = remember { mutableStateOf(false) }
    // Staged by the management dialog and confirmed in the AlertDialog at the end of this page.
    val confirmation = remember { mutableStateOf<CrewConfirmation?>(null) }
    val listState = rememberLazyListState()
    // Back closes the chat rather than leaving the app.
    BackHandler { vm.openCrew(null) }
    // The chat counts as foreground only while resumed on this crew; pausing, leaving or switching
    // crew sets it back to false.
    LifecycleResumeEffect(crew.id) {
        vm.setChatForeground(true)
        onPauseOrDispose { vm.setChatForeground(false) }
    }
    // The last message on screen is the read position.
    LaunchedEffect(crew.id, messages) {
        // Restarts for each new message list. Only a visible key equal to a message id marks a
        // read; outbox rows and the older-messages button never match.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.key }.collect { key ->
            messages.lastOrNull { it.id == key }?.let { vm.markVisibleRead(crew.id, it.readProof()) }
        }
    }
    // Scrolls to the last message on each count change. Example: with the older button at index 0,
    // 10 messages end at index 10; without it, at index 9.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size + if (olderAvailable) 0 else -1) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.openCrew(null) }) { Text("닫기") }
            Column(Modifier.weight(1f)) {
                Text(crew.name, fontWeight = FontWeight.Bold)
                Text(if (connected) "실시간 연결됨" else "연결 중…", color = silver, fontSize = 12.sp)
            }
            // Opening management also asks for the member list again.
            TextButton({ manage.value = true; vm.refreshMembers() }) { Text("관리") }
        }
        val rows = ChatMessageItemContent(messages, account, selected, readCounts)
        val pendingRows = ChatPanelItemContent(outbox, vm)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, listPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (olderAvailable) item { TextButton(vm::loadOlder, enabled = !busy.value) { Text("이전 대화 더 보기") } }
            items(messages.size, key = ChatItemKey({ it.id }, messages), contentType = ChatItemContentType(NullContentType, messages)) {
                rows(this, it)
            }
            // The "out-" prefix keeps outbox keys apart from message ids.
            items(outbox.size, key = { "out-" + outbox[it].clientId }) { pendingRows(this, it) }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft.value, { draft.value = it }, Modifier.weight(1f).testTag("chat-draft"),
                placeholder = { Text("메시지 입력") })
            // The draft is cleared only if send calls the callback it is given.
            TextButton({ vm.send(draft.value) { draft.value = "" } }, enabled = draft.value.isNotBlank() && !busy.value) {
                Text("보내기")
            }
        }
    }
    selected.value?.let { message -> MessageActions(message, account, vm) { selected.value = null } }
    if (manage.value) CrewManagementDialog(crew, vm, account, confirmation, busy) { manage.value = false }
    // Confirming runs the staged action, clears it and also closes the management dialog.
    confirmation.value?.let { staged ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            confirmButton = {
                TextButton({ vm.manageCrew(staged.crewId, staged.action, staged.userId); confirmation.value = null; manage.value = false }) {
                    Text("확인")
                }
            },
            dismissButton = { TextButton({ confirmation.value = null }) { Text("취소") } },
            title = { Text(staged.title) },
            text = { Text(staged.explanation) },
        )
    }
}

/**
 * Builds the tap action that selects a message for MessageActions.
 */
internal fun chatSelectAction(message: CachedMessage, selected: MutableState<CachedMessage?>): () -> Unit = { selected.value = message }

@Composable
internal fun ChatBubbleContent(message: CachedMessage, account: State<AccountSession?>, readCounts: State<Map<Long, Int>>) {
    // Signed out, no message counts as one's own.
    val mine = message.senderId == account.value?.userId
    Column(Modifier.padding(10.dp)) {
        if (!mine) Text(message.senderName, color = volt, fontSize = 12.sp)
        Text(if (message.deleted) "삭제된 메시지예요." else message.body, color = if (message.deleted) silver else MaterialTheme.colorScheme.onSurface)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A new formatter is built for each bubble's composition; times use the device's time
            // zone.
            Text(SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(message.createdAt)), color = silver, fontSize = 11.sp)
            // Read counts show only under one's own messages, and only for ids the window reported
            // a count for.
            if (mine) readCounts.value[message.id]?.let { Text("읽음 $it", color = silver, fontSize = 11.sp) }
        }
    }
}

@Composable
internal fun PanelContent(message: OutgoingMessage, vm: ServiceViewModel) {
    Text(message.body)
    // A failed message shows its error, if any, and a retry; any other status shows as still
    // sending.
    if (message.status == "failed") {
        Text("보내지 못했어요" + if (message.error.isNotEmpty()) ": ${message.error}" else "", color = alert)
        TextButton({ vm.retryMessage(message) }) { Text("다시 보내기") }
    } else {
        Text("보내는 중…", color = silver, fontSize = 12.sp)
    }
}

/** A tapped message: delete one's own; report or block someone else's. */
@Composable
private fun MessageActions(message: CachedMessage, account: State<AccountSession?>, vm: ServiceViewModel, onDismiss: () -> Unit) {
    // One's own message can only be deleted; someone else's can be reported or its sender blocked.
    val mine = message.senderId == account.value?.userId
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (mine) "내 메시지" else message.senderName) },
        text = { Text(message.body) },
        confirmButton = {
            if (mine) {
                // Disabled for a message already deleted.
                TextButton({ vm.deleteMessage(message); onDismiss() }, enabled = !message.deleted) { Text("삭제") }
            } else {
                Row {
                    TextButton({ vm.report(message); onDismiss() }) { Text("신고") }
                    // Disabled when the sender id is empty, as it is when the window gives a
                    // message without a sender.
                    TextButton({ vm.block(message); onDismiss() }, enabled = message.senderId.isNotEmpty()) { Text("차단") }
                }
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("닫기") } },
    )
}

@Composable
private fun CrewManagementDialog(
    crew: CachedCrew,
    vm: ServiceViewModel,
    account: State<AccountSession?>,
    confirmation: MutableState<CrewConfirmation?>,
    busy: State<Boolean>,
    onDismiss: () -> Unit,
) {
    val members by vm.members.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val inviteCode by vm.inviteCode.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("닫기") } },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The view model's error also appears at the top of this dialog.
                error?.let { item { CrewAlertText(it)(this) } }
                item { CrewMemberActions(crew, vm, busy)(this) }
                items(members.size, key = CrewItemsKeyLambda({ it.id }, members),
                    contentType = CrewItemsContentTypeLambda(crewItemsDefaultContentType, members)) { index ->
                    crewMemberItem(index, members, crew, account, confirmation, busy)
                }
                // Only a crew owner sees the invite code and the button that makes or replaces it.
                if (crew.role == "owner") item {
                    Column {
                        inviteCode?.let { InviteCodeText(it) }
                        TextButton(vm::rotateInvite, enabled = !busy.value) { Text(if (inviteCode == null) "초대 코드 만들기" else "새 초대 코드") }
                    }
                }
                item { crewActionsItem(crew, confirmation, busy) }
            }
        },
    )
}

@Composable
internal fun actionLabel() = Text("새로고침")

// ---- account ----

@Composable
private fun AccountPage(
    vm: ServiceViewModel,
    account: State<AccountSession?>,
    busy: State<Boolean>,
    live: State<LiveRecording>,
    password: MutableState<String>,
) {
    val canModerate = vm.canModerate.collectAsStateWithLifecycle()
    val handle = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    // 0 sign-in, 1 new account, 2 recovery, as the labels below use them.
    val mode = rememberSaveable { mutableIntStateOf(0) }
    val delete = remember { mutableStateOf(false) }
    val blocks = remember { mutableStateOf(false) }
    val moderation = remember { mutableStateOf(false) }
    val fontLicense = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Signed out, the page holds only the sign-in form; signed in, it shows the account, push,
        // font licence and deletion items.
        if (account.value == null) {
            item { AccountPageItem(handle, name, vm, mode, code, password, busy, live)(this) }
        } else {
            item { AccountItemPanel(vm, blocks, moderation, account, busy, canModerate, live)(this) }
            item { AccountItemPush(account, busy)(this) }
            item { AccountItemFontLicense(fontLicense)(this) }
            item { AccountItemDelete(delete, password, busy, live)(this) }
        }
    }
    // Closing or cancelling the deletion dialog also clears the shared password.
    if (delete.value) {
        AlertDialog(
            onDismissRequest = { delete.value = false; password.value = "" },
            confirmButton = { AccountDeleteConfirm(vm, password, delete, busy)() },
            dismissButton = { TextButton({ delete.value = false; password.value = "" }) { Text("취소") } },
            title = { Text("계정을 삭제할까요?") },
            text = {
                // The field keeps its own state, handed on to the password that the confirm button reads.
                val field = rememberTextFieldState()
                LaunchedEffect(field) { snapshotFlow { field.text.toString() }.collect { password.value = it } }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field's text is copied into the shared password on every change.
                    Text("서버의 계정과 기록, 이 기기의 내 기록이 삭제돼요. 되돌릴 수 없어요.")
                    OutlinedSecureTextField(field, Modifier.testTag("delete-password"), label = { Text("비밀번호") })
                }
            },
        )
    }
    if (blocks.value) BlockedUsersDialog(vm, busy) { blocks.value = false }
    if (moderation.value) ModerationDialog(vm, busy) { moderation.value = false }
    if (fontLicense.value) FontLicense(onDismiss = { fontLicense.value = false })
}

@Composable
internal fun PasswordLabel(mode: MutableIntState) = Text(if (mode.intValue == 2) "새 비밀번호" else "비밀번호")

@Composable
internal fun DemoActionLabel(mode: MutableIntState) =
    Text(when (mode.intValue) { 1 -> "계정 만들기"; 2 -> "복구하기"; else -> "로그인" }, fontSize = 18.sp)

@Composable
internal fun ModeSwitchLabelOne(mode: MutableIntState) = Text(if (mode.intValue == 1) "로그인으로" else "새 계정 만들기")

@Composable
internal fun ModeSwitchLabelTwo(mode: MutableIntState) = Text(if (mode.intValue == 2) "로그인으로" else "계정 복구")


@Composable
private fun BlockedUsersDialog(vm: ServiceViewModel, busy: State<Boolean>, onDismiss: () -> Unit) {
    val users by vm.blockedUsers.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("닫기") } },
        dismissButton = { TextButton(BlockedUsersRefresh(vm), enabled = !busy.value) { Text("새로고침") } },
        title = { Text("차단한 사용자") },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                // The empty-list notice appears in place of the rows.
                if (users.isEmpty()) item { BlockedUserItem("차단한 사용자가 없어요.")(this) }
                items(users, key = { it.id }) { user ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${user.displayName} (@${user.handle})", Modifier.weight(1f))
                        // Disabled while busy, so each unblock finishes before the next.
                        TextButton({ vm.unblock(user.id) }, enabled = !busy.value) { Text("차단 해제") }
                    }
                }
            }
        },
    )
}

@Composable
private fun ModerationDialog(vm: ServiceViewModel, busy: State<Boolean>, onDismiss: () -> Unit) {
    val reports by vm.moderationReports.collectAsStateWithLifecycle()
    val state by vm.moderationState.collectAsStateWithLifecycle()
    val more by vm.moreReports.collectAsStateWithLifecycle()
    // A report staged here opens ResolveDialog; dismissing that dialog clears it.
    var resolving by remember { mutableStateOf<ModerationReport?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("닫기") } },
        title = { Text("신고 관리") },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Row {
                        // Each tab reloads reports for its state; a bullet marks the state being
                        // shown.
                        TextButton({ vm.refreshReports("open") }, enabled = !busy.value) { Text(if (state == "open") "• 처리 대기" else "처리 대기") }
                        TextButton({ vm.refreshReports("resolved") }, enabled = !busy.value) { Text(if (state == "resolved") "• 처리 완료" else "처리 완료") }
                    }
                }
                if (reports.isEmpty()) item { Text("신고가 없어요.", color = silver) }
                items(reports, key = { it.id }) { report ->
                    Column {
                        Text("${report.crewName} · ${report.senderName}", fontWeight = FontWeight.Bold)
                        Text(if (report.deleted) "(삭제된 메시지) ${report.body}" else report.body)
                        Text("사유: ${report.reason}", color = silver)
                        // A resolved report shows its outcome; any resolution other than "remove"
                        // is shown as no problem.
                        if (report.resolved) Text("처리: " + if (report.resolution == "remove") "메시지 삭제" else "문제 없음", color = silver)
                        else TextButton({ resolving = report }, enabled = !busy.value) { Text("처리하기") }
                    }
                }
                // Shown only while the view model says more reports remain.
                if (more) item { TextButton(vm::loadMoreReports, enabled = !busy.value) { Text("더 보기") } }
            }
        },
    )
    resolving?.let { report -> ResolveDialog(report, vm, busy) { resolving = null } }
}

@Composable
private fun ResolveDialog(report: ModerationReport, vm: ServiceViewModel, busy: State<Boolean>, onDismiss: () -> Unit) {
    // Kept for this report id, so repeated taps within this dialog send the same client id;
    // another report gets a new one.
    val clientId = remember(report.id) { UUID.randomUUID().toString() }
    // Not saveable: the reason and password are lost when the dialog closes.
    var reason by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The reason is trimmed, the password sent as typed. onDismiss is handed to the view model,
    // which decides when to close.
    fun resolve(decision: String) = vm.resolveReport(report.id, clientId, decision, reason.trim(), password, onDismiss)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("신고 처리") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(reason, { reason = it }, label = { Text("처리 사유") })
                OutlinedTextField(password, { password = it }, label = { Text("비밀번호") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = {
            Row {
                // Both decisions need a reason and a password, and are disabled while busy.
                val ready = reason.isNotBlank() && password.isNotBlank() && !busy.value
                TextButton({ resolve("remove") }, enabled = ready) { Text("메시지 삭제") }
                TextButton({ resolve("dismiss") }, enabled = ready) { Text("문제 없음") }
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("취소") } },
    )
}

// ---- deletion ----

@Composable
private fun DeletionRecoveryPage(
    pending: AccountDeletion,
    issue: String?,
    vm: ServiceViewModel,
    busy: State<Boolean>,
    password: MutableState<String>,
) {
    // Replaces the whole app while a deletion is pending, with no tab bar.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { DeletionPendingTitle(pending)(this) }
        item { DeletionPendingMessage(pending)(this) }
        issue?.let { item { DeletionTextItem(it)(this) } }
        item { DeletionRecoveryResumeItem(vm, busy, pending) }
        // Password entry and retry appear only while the deletion is unconfirmed; once confirmed
        // only the resume item remains.
        if (!pending.confirmed) {
            item { DeletionRecoveryPasswordItem(password) }
            item { DeletionRecoveryRetryItem(vm, password, busy) }
        }
    }
}

@Composable
private fun rememberRunPermissions(onGranted: () -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) onGranted()
    }
    return {
        val missing = StepPermissions.missing(context)
        // With nothing missing the run starts at once, without a permission prompt.
        if (missing.isEmpty()) onGranted() else launcher.launch(missing)
    }
}
