/*
 * Renders the whole running-crew UI in Compose from the state, busy and error flows of
 * SubmissionViewModel, and passes each user action back to the model as a callback. SubmissionApp
 * keeps navigation in saveable locals: a tab ordinal, a crew sub-tab ordinal, and nullable ids for
 * an open crew and an open run. Those ids are looked up in the current state on every
 * recomposition, so a crew or run missing from the state is treated as not open. Its when block
 * picks one page in priority order: loading, crew chat, run detail, then the page for the selected
 * tab. The other composables are page bodies and small shared pieces (Panel, Pill, Metric,
 * InfoLine, Field, RouteArt), plus km, time and date text helpers.
 */
package com.lorvevo.strideup.submission

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvevo.strideup.serviceapp.FontLicense
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.carbonHigh
import com.lorvevo.strideup.ui.theme.edge
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import java.util.Locale

/** 러닝크루 앱의 최상위 화면. 탭(홈·크루·기록·내 정보)과 열린 크루 채팅, 기록 상세를 오간다. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubmissionApp(model: SubmissionViewModel = viewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. state is
    // nullable, and while it is null the when block below shows the loading view instead of a
    // page.
    val state by model.state.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // The holder object is kept as well as delegated because SubmissionNavBarSlot receives the
    // holder itself, so the bar and pageOrdinal read and write the same value. 0 is home, 1 crews,
    // 2 records, and anything else falls to the profile branch.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    var pageOrdinal by tab
    // Crew sub-tab: 0 is the join list and 1 the create form. It is hoisted here so it survives
    // leaving the crew tab, and so createCrew's success lambda can reset it.
    var crewSubOrdinal by rememberSaveable { mutableIntStateOf(0) }
    // Only ids are saved across configuration changes and process death; the crew and run objects
    // are looked up from state below.
    var openCrewId by rememberSaveable { mutableStateOf<String?>(null) }
    var openRunId by rememberSaveable { mutableStateOf<String?>(null) }
    var showCrewInfo by rememberSaveable { mutableStateOf(false) }
    var showFontLicense by rememberSaveable { mutableStateOf(false) }

    // Null when state is null or the id is not among the current crews. In that case the chat is
    // not shown, even though openCrewId keeps its value and keeps the back handler enabled.
    val openCrew = state?.crews?.firstOrNull { it.id == openCrewId }
    val openRun = state?.runs?.firstOrNull { it.id == openRunId }
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the error value. showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is clearError called. A different error value cancels this coroutine
    // before clearError runs and starts a new one for the new message.
    LaunchedEffect(error) {
        val message = error ?: return@LaunchedEffect
        snackbar.showSnackbar(message)
        model.clearError()
    }
    // foreground runs on each ON_START. background runs on each ON_STOP or when SubmissionApp
    // leaves composition, so calls to the pair alternate.
    LifecycleStartEffect(Unit) {
        model.foreground()
        onStopOrDispose { model.background() }
    }

    // Back is consumed only when there is something to unwind; on the home tab with nothing open,
    // the system handles it. Example: with a chat open on tab 1, the first back closes the chat
    // and stays on tab 1, and the second back goes to tab 0.
    BackHandler(enabled = openCrewId != null || openRunId != null || pageOrdinal != 0) {
        when {
            openCrewId != null -> openCrewId = null
            openRunId != null -> openRunId = null
            else -> pageOrdinal = 0
        }
    }

    // 크루를 열면 아직 가입하지 않은 크루는 먼저 가입시키고 크루 탭에서 채팅을 연다.
    fun open(crew: DemoCrew) {
        // The join (only for a crew not yet joined) and the navigation both run inside the block
        // handed to model.action. Navigation comes after the join call, and forcing tab 1 makes
        // back from the chat land on the crew tab.
        model.action {
            if (!crew.joined) model.join(crew.id)
            openCrewId = crew.id
            pageOrdinal = 1
        }
    }

    // The title falls back from the open crew's name, to the open run's date, to the app title.
    // The back arrow appears only while a crew or a run is open.
    Scaffold(
        containerColor = night,
        topBar = {
            TopAppBar(
                title = { Text(openCrew?.name ?: openRun?.let { date(it.at) } ?: "러닝크루") },
                navigationIcon = {
                    if (openCrew != null || openRun != null) {
                        // Same order as the back handler: a crew chat is closed before a run
                        // detail.
                        IconButton(onClick = { if (openCrew != null) openCrewId = null else openRunId = null }) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "뒤로")
                        }
                    }
                },
                actions = {
                    if (openCrew != null) {
                        // The info action exists only for an open crew, so the dialog below
                        // normally starts with a crew to describe.
                        IconButton(onClick = { showCrewInfo = true }) {
                            Icon(Icons.Outlined.Info, contentDescription = "크루 정보")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = night, titleContentColor = snow)
            )
        },
        bottomBar = { SubmissionNavBarSlot(openCrew, openRun, tab) },
        snackbarHost = {
            SnackbarHost(snackbar) { data ->
                Snackbar(
                    snackbarData = data,
                    containerColor = carbonHigh,
                    contentColor = snow
                )
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local so the null check smart casts for the branches below; a property
            // read through a delegate cannot be smart cast.
            val current = state
            when {
                // While state is null, a pending error message replaces the loading label, so a
                // failed load is visible beside the spinner.
                current == null -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = volt)
                    Text(
                        error ?: "불러오는 중…",
                        modifier = Modifier.padding(top = 12.dp),
                        color = silver,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // An open crew outranks an open run and the selected tab, so the chat covers
                // whichever page was showing.
                openCrew != null -> ChatPage(
                    state = current,
                    crew = openCrew,
                    busy = busy,
                    onSend = model::sendMessage
                )
                // Reached only when no crew is open. The run detail replaces the tab content but
                // leaves pageOrdinal untouched.
                openRun != null -> RunDetail(run = openRun)
                // Opening the crew list from home only switches the tab. Opening one crew goes
                // through open, which may join it first.
                pageOrdinal == 0 -> HomePage(
                    state = current,
                    busy = busy,
                    onStart = model::startRun,
                    onPause = model::pauseRun,
                    onFinish = model::finishRun,
                    onOpenCrews = { pageOrdinal = 1 },
                    onOpenCrew = { open(it) }
                )
                // The lambda given to createCrew resets the sub-tab to the join list only when
                // createCrew invokes it.
                pageOrdinal == 1 -> CrewsPage(
                    state = current,
                    sub = crewSubOrdinal,
                    onSubChange = { crewSubOrdinal = it },
                    busy = busy,
                    onOpenCrew = { open(it) },
                    onCreate = { name, region, time, place, intro ->
                        model.createCrew(name, region, time, place, intro) {
                            // Back on sub-tab 0, the user sees the list that should now contain
                            // the new crew.
                            crewSubOrdinal = 0
                        }
                    }
                )
                // Only openRunId is set and the tab stays 2, so back from the detail returns to
                // the records list.
                pageOrdinal == 2 -> RecordsPage(
                    state = current,
                    onOpenRun = { openRunId = it.id }
                )
                else -> ProfilePage(
                    state = current,
                    busy = busy,
                    onSaveName = model::saveName,
                    onShowFontLicense = { showFontLicense = true },
                    onDeleteAllData = model::deleteAllData
                )
            }
        }
    }

    // Shown over any page until state.welcomed is true. onDismissRequest is empty, so an outside
    // tap or back press cannot close it, and the start button, disabled while busy, is the only
    // way out.
    if (state != null && !state!!.welcomed) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                Button(
                    onClick = { model.welcome() },
                    enabled = !busy,
                    modifier = Modifier.testTag("welcome-start")
                ) { Text("시작하기") }
            },
            icon = { Icon(Icons.Outlined.Favorite, contentDescription = null, tint = volt) },
            title = { Text("환영합니다") },
            text = { Text("가까운 러닝크루를 찾고, 함께 달릴 약속을 잡아 보세요.") }
        )
    }

    // openCrew is read on each recomposition. If the crew stops being open while this dialog is
    // up, the title becomes empty and the body is skipped, while showCrewInfo keeps the dialog
    // shown.
    if (showCrewInfo) {
        AlertDialog(
            onDismissRequest = { showCrewInfo = false },
            confirmButton = {
                TextButton(onClick = { showCrewInfo = false }) { Text("닫기") }
            },
            title = { Text(openCrew?.name.orEmpty()) },
            text = {
                if (openCrew != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        InfoLine(Icons.Outlined.Place, "${openCrew.region} · ${openCrew.place}")
                        InfoLine(Icons.Outlined.DateRange, openCrew.schedule)
                        Text(openCrew.intro, color = silver, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        )
    }

    // FontLicense only receives the close callback, so the flag is the sole thing that controls
    // whether it is shown.
    if (showFontLicense) {
        FontLicense(
            onDismiss = { showFontLicense = false }
        )
    }
}

/**
 * Shared card container: a full-width rounded surface with an edge border. Its content runs in a
 * padded Column with 14dp gaps, so callers get ColumnScope for weight and alignment.
 */
@Composable
internal fun Panel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = carbon,
        border = BorderStroke(1.dp, edge)
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
}

/**
 * Emits two sibling Texts without a layout of its own, so how they are arranged depends on the
 * caller's container.
 */
@Composable
private fun Heading(title: String, subtitle: String) {
    Text(title, style = MaterialTheme.typography.headlineMedium)
    Text(subtitle, color = silver, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
}

/**
 * When selected, the text is volt on a 12% volt tint; otherwise it is silver on carbonHigh. Pill
 * draws no click handling of its own, and callers wrap it when it must react.
 */
@Composable
internal fun Pill(text: String, selected: Boolean = false) {
    Surface(
        shape = CircleShape,
        color = if (selected) volt.copy(alpha = .12f) else carbonHigh
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (selected) volt else silver,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * The icon gets a null content description, so accessibility services read only the text.
 */
@Composable
private fun InfoLine(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), silver)
        Text(text, color = silver, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The value is drawn large above its smaller silver label; callers pass weight modifiers to split
 * a row evenly.
 */
@Composable
internal fun Metric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = silver, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Always two decimals. Locale.KOREA uses a dot as decimal separator whatever the device locale is,
 * so 5.0 gives 5.00 and 3.456 gives 3.46.
 */
internal fun km(value: Double): String = String.format(Locale.KOREA, "%.2f", value)
/**
 * Minutes and seconds with no hour field. 3725 seconds gives 62:05, because minutes keep growing
 * past 59 instead of rolling into hours.
 */
internal fun time(seconds: Int): String = String.format(Locale.KOREA, "%02d:%02d", seconds / 60, seconds % 60)

/**
 * Converts epoch milliseconds to month and day in the device's time zone. There is no year, so
 * runs on the same date in different years render the same text.
 */
private fun date(at: Long): String = java.time.Instant.ofEpochMilli(at)
    .atZone(java.time.ZoneId.systemDefault())
    .format(java.time.format.DateTimeFormatter.ofPattern("M월 d일", Locale.KOREA))

@Composable
internal fun HomePage(
    state: DemoState,
    busy: Boolean,
    onStart: () -> Unit,
    onPause: (Boolean) -> Unit,
    onFinish: () -> Unit,
    onOpenCrews: () -> Unit,
    onOpenCrew: (DemoCrew) -> Unit
) {
    // The run in progress, or null when idle. It picks the heading text and is handed to homePage
    // for the run controls.
    val active = state.active
    // Plain remember, not saveable, so an open finish confirmation is lost on a configuration
    // change.
    val showFinishDialog = remember { mutableStateOf(false) }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        item {
            Heading(
                title = if (active == null) "30분 달릴 준비가 되었어요?" else "${active.targetMinutes}분 목표로 달리는 중",
                subtitle = "${state.name}님, 거리보다 지속 시간 목표로 오늘의 러닝을 시작해요."
            )
        }
        // homePage adds its own items to this list between the heading and the crews button.
        // HomePage never sets showFinishDialog to true itself; the flag is passed to homePage
        // along with the run callbacks.
        homePage(active, onStart, busy, onPause, showFinishDialog)
        item {
            OutlinedButton(
                onClick = onOpenCrews,
                modifier = Modifier.fillMaxWidth().testTag("home-open-crews")
            ) { Text("러닝크루 보러가기") }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("가입한 모든 크루", modifier = Modifier.testTag("home-all-crews-title"), fontWeight = FontWeight.SemiBold)
                // Joined crews only, in state order. They use compact cards that hide the intro,
                // disabled while busy.
                state.crews.filter { it.joined }.forEach { crew ->
                    CrewCard(crew, !busy, onOpenCrew, compact = true)
                }
            }
        }
        // This hint is always shown, even when the joined list above is empty.
        item {
            Text(
                "크루에 가입하면 이곳에서 바로 채팅을 열 수 있어요.",
                color = silver,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Confirming closes the dialog before calling onFinish. Dismissing, or choosing to keep
    // running, only closes it and leaves the run untouched.
    if (showFinishDialog.value) {
        AlertDialog(
            onDismissRequest = { showFinishDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showFinishDialog.value = false
                        onFinish()
                    }
                ) { Text("마치기") }
            },
            dismissButton = { TextButton(onClick = { showFinishDialog.value = false }) { Text("계속 달리기") } },
            title = { Text("러닝을 마칠까요?") },
            text = { Text("지금까지 달린 기록을 저장해요.") }
        )
    }
}

@Composable
internal fun RouteArt(
    modifier: Modifier = Modifier,
    progress: Float = 1f
) {
    Box(
        modifier.background(
            Brush.linearGradient(listOf(carbonHigh, night)),
            RoundedCornerShape(18.dp)
        )
    ) {
        // The canvas carries the content description; the gradient box and the caption below frame
        // it.
        Canvas(
            Modifier.fillMaxSize().padding(10.dp).semantics {
                contentDescription = "한강변 예시 러닝 코스 일러스트"
            }
        ) {
            val w = size.width
            val h = size.height
            // Seven lines at eighths of the width, each leaning left by a third of the height.
            // Together with three horizontal lines at quarters of the height, they form a skewed
            // street grid.
            repeat(7) {
                val x = w * (it + 1) / 8f
                drawLine(edge.copy(alpha = .65f), Offset(x, 0f), Offset(x - h / 3f, h), 1.dp.toPx())
            }
            repeat(3) {
                val y = h * (it + 1) / 4f
                drawLine(edge.copy(alpha = .65f), Offset(0f, y), Offset(w, y), 1.dp.toPx())
            }
            // A single cubic curve from the left edge at 72% height to the right edge at 30%
            // height, drawn below as a wide round-capped band.
            val river = Path().apply {
                moveTo(0f, h * .72f)
                cubicTo(w * .3f, h * .1f, w * .65f, h, w, h * .3f)
            }
            drawPath(river, Color(0xFF1E3437), style = Stroke(30.dp.toPx(), cap = StrokeCap.Round))
            // 지도 SDK, 지오코딩, 실좌표 저장/전달은 포함하지 않습니다.
            val points = listOf(
                .12f to .55f, .25f to .29f, .41f to .31f,
                .56f to .51f, .70f to .53f, .85f to .27f
            )
            // The points are fractions of the canvas, so the route scales with whatever size the
            // caller gives. The first point starts the path and each later one adds a straight
            // segment.
            val route = Path()
            points.forEachIndexed { i, point ->
                if (i == 0) route.moveTo(w * point.first, h * point.second)
                else route.lineTo(w * point.first, h * point.second)
            }
            // A wide faint stroke under a thin solid one gives the route a glow.
            drawPath(route, volt.copy(alpha = .14f), style = Stroke(13.dp.toPx(), cap = StrokeCap.Round))
            drawPath(route, volt, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
            // Progress is clamped to 0..1 and mapped onto the five segments between the six
            // points. i is capped at the last segment, so progress 1 does not index past the list.
            // Example: 0.5 gives t = 2.5, i = 2 and local = 0.5, halfway between (.41, .31) and
            // (.56, .51); 1 gives t = 5, i = 4 and local = 1, exactly the last point.
            val t = progress.coerceIn(0f, 1f) * (points.size - 1)
            val i = minOf(t.toInt(), points.lastIndex - 1)
            val local = t - i
            val a = points[i]
            val b = points[i + 1]
            // Linear interpolation between points a and b by local, scaled to pixels.
            val runner = Offset(w * (a.first + (b.first - a.first) * local), h * (a.second + (b.second - a.second) * local))
            drawCircle(volt.copy(alpha = .18f), 12.dp.toPx(), runner)
            drawCircle(snow, 5.dp.toPx(), runner)
        }
        Text(
            "한강변 · 예시 코스",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp),
            color = silver,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The whole card is one click target reporting its crew, tagged "crew-" plus the id. When enabled
 * is false, the click is ignored.
 */
@Composable
private fun CrewCard(
    crew: DemoCrew,
    enabled: Boolean,
    onClick: (DemoCrew) -> Unit,
    compact: Boolean = false
) {
    Surface(
        onClick = { onClick(crew) },
        modifier = Modifier.fillMaxWidth().testTag("crew-" + crew.id),
        enabled = enabled,
        shape = RoundedCornerShape(24.dp),
        color = carbon,
        border = BorderStroke(1.dp, edge)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    crew.name,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The joined marker sits after the name, which takes the remaining width.
                if (crew.joined) Pill("참여 중", selected = true)
            }
            InfoLine(Icons.Outlined.Place, "${crew.region} · ${crew.place}")
            InfoLine(Icons.Outlined.DateRange, crew.schedule)
            // Full cards add the intro, cut to two lines with an ellipsis; compact cards omit it.
            if (!compact) {
                Text(
                    crew.intro,
                    color = silver,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
internal fun CrewsPage(
    state: DemoState,
    sub: Int,
    onSubChange: (Int) -> Unit,
    busy: Boolean,
    onOpenCrew: (DemoCrew) -> Unit,
    onCreate: (String, String, String, String, String) -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
            Heading("우리, 같이 달릴까요?", "편하게 인사하고, 함께 달릴 약속을 잡아요.")
        }
        Row(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .background(carbon, RoundedCornerShape(16.dp))
                .padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The segment index matches the sub values used below: 0 shows the join list and 1 the
            // create form. The selected segment is filled volt with night text.
            listOf("러닝크루 가입하기", "러닝크루 만들기").forEachIndexed { index, label ->
                Surface(
                    onClick = { onSubChange(index) },
                    modifier = Modifier.weight(1f).testTag("crew-tab-$index"),
                    shape = RoundedCornerShape(12.dp),
                    color = if (sub == index) volt else carbon
                ) {
                    Text(
                        label,
                        Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        color = if (sub == index) night else silver,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // Any sub other than 0 shows the form.
        if (sub == 0) {
            CrewList(state, busy, onOpenCrew)
        } else {
            CreateCrew(busy, onCreate)
        }
    }
}

@Composable
private fun CrewList(
    state: DemoState,
    busy: Boolean,
    onOpenCrew: (DemoCrew) -> Unit
) {
    // Saveable, so the filters survive rotation. Because CrewList leaves composition when the
    // sub-tab or the tab changes, they start fresh the next time the list appears.
    var query by rememberSaveable { mutableStateOf("") }
    var region by rememberSaveable { mutableStateOf("전체") }
    // && binds tighter than ||, so the region test is: the all option, or the joined option for
    // joined crews, or a region prefix. Example: region 서울 keeps crews whose region starts with
    // 서울. A query of "  한강 " is trimmed and matched case-insensitively against name, region, place
    // and intro joined by spaces.
    val visibleCrews = state.crews.filter { crew ->
        (region == "전체" || region == "참여 중" && crew.joined || crew.region.startsWith(region)) &&
            (query.isBlank() ||
                "${crew.name} ${crew.region} ${crew.place} ${crew.intro}".contains(query.trim(), ignoreCase = true))
    }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().testTag("crew-search"),
                placeholder = { Text("이름·지역·장소로 찾기") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
        }
        item {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip labels are also the region values the filter above tests.
                listOf("전체", "참여 중", "서울", "경기").forEach { option ->
                    Surface(
                        onClick = { region = option },
                        shape = CircleShape,
                        color = Color.Transparent
                    ) {
                        Pill(option, region == option)
                    }
                }
            }
        }
        item {
            RouteArt(Modifier.fillMaxWidth().height(148.dp))
        }
        // The empty state appears only when the filter leaves nothing. Its reset clears both the
        // query and the region at once.
        if (visibleCrews.isEmpty()) {
            item {
                Column(Modifier.testTag("crew-empty"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "조건에 맞는 크루가 아직 없어요.",
                        color = silver,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(
                        onClick = {
                            query = ""
                            region = "전체"
                        }
                    ) { Text("필터 초기화") }
                }
            }
        }
        // Keyed by crew id, so rows keep their identity when the filter changes.
        items(visibleCrews, key = { it.id }) { crew ->
            CrewCard(crew, !busy, onOpenCrew)
        }
        item {
            Text(
                "원하는 크루가 없다면 직접 만들어 보세요.",
                color = silver,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun CreateCrew(
    busy: Boolean,
    onCreate: (String, String, String, String, String) -> Unit
) {
    // Each holder is passed whole to its CreateCrew*Field builder. The delegated reads below see
    // whatever value those builders store.
    val nameState = rememberSaveable { mutableStateOf("") }
    val regionState = rememberSaveable { mutableStateOf("") }
    val timeState = rememberSaveable { mutableStateOf("") }
    val placeState = rememberSaveable { mutableStateOf("") }
    val introState = rememberSaveable { mutableStateOf("") }
    val name by nameState
    val region by regionState
    val time by timeState
    val place by placeState
    val intro by introState
    // The name needs at least two characters after trimming, so " a " fails and "ab" passes.
    // Region, time and place must be non-blank, and the intro is optional.
    val complete = name.trim().length >= 2 && region.isNotBlank() && time.isNotBlank() && place.isNotBlank()
    val focusManager = LocalFocusManager.current

    LazyColumn(
        modifier = Modifier.imePadding().testTag("create-list"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("새 러닝크루", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
        // Each builder returns a composable that takes the item scope, and it is invoked at once
        // with this.
        item { CreateCrewNameField(nameState)(this) }
        item { CreateCrewRegionField(regionState)(this) }
        item { CreateCrewTimeField(timeState)(this) }
        item { CreateCrewPlaceField(placeState)(this) }
        item { CreateCrewIntroField(introState)(this) }
        item {
            Text(
                "위치 검색·지도·저장된 좌표는 이 버전에 없어요.",
                color = silver,
                style = MaterialTheme.typography.bodySmall
            )
        }
        item {
            // Clearing focus hides the keyboard before the trimmed values go out. Nothing here
            // resets the fields after submission.
            Button(
                onClick = {
                    focusManager.clearFocus()
                    onCreate(name.trim(), region.trim(), time.trim(), place.trim(), intro.trim())
                },
                enabled = complete && !busy,
                modifier = Modifier.fillMaxWidth().testTag("create-submit")
            ) { Text("크루 만들기") }
        }
    }
}

@Composable
internal fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    max: Int,
    testTag: String,
    singleLine: Boolean = true
) {
    // Input longer than max is refused whole, not truncated. Pasting 20 characters into a
    // 16-character field leaves the old value. Single-line fields show Next on the keyboard, and
    // multi-line ones grow to three lines.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= max) onValueChange(it) },
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        keyboardOptions = KeyboardOptions(imeAction = if (singleLine) ImeAction.Next else ImeAction.Default),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 3,
        shape = RoundedCornerShape(16.dp)
    )
}

@Composable
internal fun ChatPage(
    state: DemoState,
    crew: DemoCrew,
    busy: Boolean,
    onSend: (String, String, () -> Unit) -> Unit
) {
    // Keyed on crew.id, so opening a different crew starts from an empty draft rather than the
    // previous crew's text.
    var draft by rememberSaveable(crew.id) { mutableStateOf("") }
    // Recomputed on every recomposition from all messages in state, keeping state order.
    val messages = state.messages.filter { it.crewId == crew.id }
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current

    fun send(text: String) {
        if (!busy && text.isNotBlank()) {
            // The draft is cleared only when onSend invokes this callback, and only if it holds the
            // sent text, so a tapped suggestion leaves a typed draft alone.
            onSend(crew.id, text) { if (draft == text) draft = "" }
        }
    }

    // Keyed on the message count, so each added or removed message scrolls to the newest one. A
    // change that keeps the count does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Surface(color = carbon) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text(crew.name, fontWeight = FontWeight.SemiBold)
                InfoLine(Icons.Outlined.Place, "${crew.region} · ${crew.place}")
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("chat-list"),
            state = listState,
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // ChatMessageItem is built once per list content pass from the filtered messages. The
            // renderer it returns is called with each item scope and index.
            val row = ChatMessageItem(messages)
            // Message ids keep rows stable when messages arrive, so animateScrollToItem targets
            // the right row.
            items(messages.size, key = { messages[it].id }) { index -> row(this, index) }
        }
        // Shown while any message in this crew is marked pending.
        if (messages.any { it.pending }) {
            Text(
                "러닝 도우미가 답장하고 있어요…",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = silver,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Suggestions stay until the user has sent a message in this crew. They go through send,
        // so they obey the same busy and blank checks as typed text.
        if (messages.none { it.mine }) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                listOf("안녕하세요!", "초보도 괜찮나요?", "어디서 모이나요?").forEach { suggestion ->
                    SuggestionChip(
                        onClick = { send(suggestion) },
                        label = { Text(suggestion) },
                        enabled = !busy
                    )
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .background(carbon)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Input over 500 characters is refused whole. The keyboard's send action clears focus
            // even when send skips a blank draft.
            OutlinedTextField(
                value = draft,
                onValueChange = { if (it.length <= 500) draft = it },
                modifier = Modifier.weight(1f).testTag("chat-input"),
                placeholder = { Text("메시지") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(
                    onSend = {
                        send(draft)
                        focusManager.clearFocus()
                    }
                ),
                maxLines = 4,
                shape = RoundedCornerShape(24.dp)
            )
            // Disabled for a blank draft or while busy, and send checks busy again.
            FilledIconButton(
                onClick = { send(draft) },
                modifier = Modifier.size(52.dp).testTag("chat-send"),
                enabled = draft.isNotBlank() && !busy
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "보내기")
            }
        }
    }
}

@Composable
internal fun RecordsPage(
    state: DemoState,
    onOpenRun: (DemoRun) -> Unit
) {
    // Only real runs. They feed the RecordsItem summary and the empty message.
    val records = state.runs.filter { !it.example }

    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            Heading("기록", "지금까지 달린 기록이에요.")
        }
        item { RecordsItem(records)(this) }
        if (records.isEmpty()) {
            item {
                Text("아직 기록이 없어요", color = silver, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The list itself shows every run, including example ones labelled below. With only
        // example runs, the empty message appears above those rows.
        items(state.runs, key = { it.id }) { run ->
            Surface(
                onClick = RecordOpenAction(onOpenRun, run),
                modifier = Modifier.fillMaxWidth().testTag("run-open-${run.id}"),
                color = carbon,
                shape = RoundedCornerShape(20.dp),
                border = BorderStroke(1.dp, edge)
            ) {
                Row(
                    Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(date(run.at), fontWeight = FontWeight.Medium)
                        // Marks runs flagged as examples so they read apart from saved ones.
                        if (run.example) {
                            Text("예시 기록", color = silver, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Text("${km(run.km)} km", color = silver)
                    Text(time(run.seconds), color = silver)
                }
            }
        }
    }
}

@Composable
internal fun RunDetail(run: DemoRun) {
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        item {
            // The subtitle tells example runs from saved ones. The date comes from the same date
            // helper as the records list.
            Heading(date(run.at), if (run.example) "예시 기록이에요." else "저장된 러닝 기록이에요.")
        }
        item {
            // RouteArt gets its default progress of 1, so the runner dot sits at the route's end,
            // and every run shows the same art.
            RouteArt(Modifier.fillMaxWidth().height(200.dp))
        }
        item {
            Panel {
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    Metric("거리(km)", km(run.km), Modifier.weight(1f))
                    Metric("시간", time(run.seconds), Modifier.weight(1f))
                }
            }
        }
        item {
            Text(
                "경로 그림은 예시 코스를 보여 줘요.",
                color = silver,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
internal fun ProfilePage(
    state: DemoState,
    busy: Boolean,
    onSaveName: (String) -> Unit,
    onShowFontLicense: () -> Unit,
    onDeleteAllData: () -> Unit
) {
    // The edit-mode holder is passed to the rename and done buttons, which can set it through the
    // same object.
    val editing = rememberSaveable { mutableStateOf(false) }
    var editingName by editing
    // Keyed on state.name, so a new stored name resets the input to that name.
    val nameState = rememberSaveable(state.name) { mutableStateOf(state.name) }
    var nameInput by nameState

    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        item {
            Heading("내 정보", "이름과 이 기기의 데이터를 관리해요.")
        }
        item {
            Panel {
                // Renaming happens in place: the field keeps the store's 16-character limit.
                if (editingName) {
                    // These builders take their holders and callbacks up front and are invoked
                    // with no arguments.
                    ProfileNameField(nameState)()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ProfileRenameButton(onSaveName, nameState, editing, busy)()
                        ProfileEditDoneButton(editing)()
                    }
                } else Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        state.name,
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The input is reset to the stored name before edit mode opens, so text left
                    // from an earlier edit does not return.
                    TextButton(
                        onClick = {
                            nameInput = state.name
                            editingName = true
                        },
                        modifier = Modifier.testTag("profile-edit-name")
                    ) { Text("이름 바꾸기") }
                }
            }
        }
        item {
            Panel {
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // Counts joined crews and non-example runs, the same filters the home and
                    // records pages use.
                    Metric("참여 크루", "${state.crews.count { it.joined }}개", Modifier.weight(1f))
                    Metric("기록", "${state.runs.count { !it.example }}회", Modifier.weight(1f))
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = onShowFontLicense,
                    modifier = Modifier.fillMaxWidth().testTag("profile-font-license")
                ) { Text("글꼴 라이선스") }
                // The tap goes straight to onDeleteAllData from this button.
                OutlinedButton(
                    onClick = onDeleteAllData,
                    modifier = Modifier.fillMaxWidth().testTag("profile-delete-all")
                ) { Text("모든 데이터 삭제") }
            }
        }
        item {
            Text(
                "데이터를 삭제하면 크루, 채팅, 기록이 모두 지워져요.",
                color = silver,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

}
