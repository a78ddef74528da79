/*
 * Drives the service app through MainActivity's Compose screens while a second runner acts
 * directly on the server through ServiceApp's otherRunner and call. Each test signs up a new
 * runner with signUp, then moves through the screens with tap, field and waitFor, which all poll
 * through ServiceApp.settle so the main looper and background threads keep running. Queued work,
 * such as sending a chat message or registering for pushes, is released by runSync. Push state is
 * checked in CrewPush.coordinator's snapshot once turnAlertsOn has finished.
 */
package com.lorvevo.strideup.serviceapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.MainActivity
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The service app's jobs, tapped through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServiceScreensTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val service = ServiceApp()

    /**
     * The lowest order is the outermost rule, so FreshApp and then ServiceApp's setup (server URL,
     * test WorkManager, restarted ActivityServices) run before this rule launches MainActivity.
     */
    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = service.settle {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The activity's view model, as its screens have it. */
    private val vm: ServiceViewModel get() = ViewModelProvider(rule.activity)[ServiceViewModel::class.java]

    /** Taps [text] once it is there and enabled, and the view model has no task running. */
    private fun tap(text: String) {
        // Waits three times, 50 ms apart, for busy to be false, so a task that starts just after
        // one check is also waited out before the tap.
        repeat(3) { service.settle { !vm.busy.value }; Thread.sleep(50) }
        // hasText is an exact match here, and onNode below fails if more than one enabled node
        // carries the text.
        service.settle { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and isEnabled()).performClick()
    }

    /**
     * Finds the editable node that has [label] among its texts and replaces its whole contents, so
     * text already in the field is overwritten rather than appended to.
     */
    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** Signs a new runner in through the account page; returns the handle. */
    private fun signUp(name: String): String {
        // The server process serves the whole test run, so each sign-up needs a handle that no
        // other test has taken.
        val handle = uniqueHandle(name)
        waitFor("오늘도 한 걸음 더")
        tap("계정")
        tap("새 계정 만들기")
        field("아이디", handle)
        field("표시 이름", name)
        field("비밀번호", "password1")
        tap("계정 만들기")
        // Registration shows a backup code that must be acknowledged before the account page
        // appears, and "@handle" on that page confirms the sign-in.
        waitFor("백업 코드")
        tap("보관했어요")
        waitFor("@$handle")
        return handle
    }

    @Test
    fun registerShowsTheBackupCodeThenSignOutAndIn() {
        val handle = signUp("Mina")
        tap("로그아웃")
        tap("로그인으로")
        waitFor("다시 만나 반가워요")
        field("아이디", handle)
        field("비밀번호", "password1")
        tap("로그인")
        waitFor("@$handle")
    }

    @Test
    fun aCrewIsCreatedAndAnotherJoinedByCode(): Unit = with(service) {
        signUp("Jae")
        // The host exists only on the server, and the crew it creates returns the invite code that
        // the user types in below.
        val host = otherRunner(uniqueHandle("host"))
        val theirs = call("POST", "/crews", JSONObject().put("name", "Night Owls").put("description", "late laps"), host)
        tap("크루")
        field("크루 이름", "Dawn Patrol")
        tap("만들기")
        waitFor("Dawn Patrol")
        rule.onNodeWithTag("invite-code").assertExists()
        field("초대 코드", theirs.getString("inviteCode"))
        tap("참여")
        waitFor("Night Owls")
        rule.onNodeWithText("Dawn Patrol").assertExists()
    }

    /**
     * Reads the first Text value of the node tagged invite-code; fetchSemanticsNode fails unless
     * exactly one such node exists.
     */
    private fun inviteCode() = rule.onNodeWithTag("invite-code").fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    @Test
    fun aChatMessageIsSentAndDeleted(): Unit = with(service) {
        signUp("Sora")
        tap("크루")
        field("크루 이름", "Chat Crew")
        tap("만들기")
        waitFor("운영자")
        val mate = otherRunner(uniqueHandle("mate"))
        // A second member joins through the API with the code read off the screen, which gives the
        // chat a sender who can be blocked.
        call("POST", "/crews/join", JSONObject().put("inviteCode", inviteCode()), mate)
        tap("Chat Crew")
        // Sending waits for the live connection, so the message goes out over an open chat.
        waitFor("실시간 연결됨")
        rule.onNodeWithTag("chat-draft").performTextInput("See you at 8")
        tap("보내기")
        // The message is queued as stepup-sync work, which the test WorkManager holds until
        // runSync marks its constraints met.
        runSync()
        waitFor("See you at 8")
        service.settle { rule.onAllNodes(hasText("보내는 중…")).fetchSemanticsNodes().isEmpty() }
        // Blocking a sender while the chat is open hides their messages and the chat goes on.
        val crewId = vm.selectedCrew.value!!.id
        // The mate's message is posted straight to the server with a new random clientId and
        // reaches the open chat from there.
        call("POST", "/crews/$crewId/messages", JSONObject().put("clientId", UUID.randomUUID().toString()).put("body", "Buy my shoes"), mate)
        tap("Buy my shoes")
        tap("차단")
        settle { rule.onAllNodes(hasText("Buy my shoes")).fetchSemanticsNodes().isEmpty() }
        // Deleting the user's own message leaves a placeholder line in its place.
        tap("See you at 8")
        tap("삭제")
        waitFor("삭제된 메시지예요.")
    }

    @Test
    fun theOwnerRemovesAMember(): Unit = with(service) {
        signUp("Yuna")
        tap("크루")
        field("크루 이름", "Striders")
        tap("만들기")
        waitFor("운영자")
        val mate = otherRunner(uniqueHandle("mate"))
        call("POST", "/crews/join", JSONObject().put("inviteCode", inviteCode()), mate)
        tap("Striders")
        waitFor("실시간 연결됨")
        tap("관리")
        waitFor("@${mate.handle}")
        tap("멤버 내보내기")
        waitFor("멤버를 내보낼까요?")
        tap("확인")
        // Each settle round calls the server with the mate's session, and the loop ends once their
        // crew list is empty.
        service.settle { call("GET", "/crews", session = mate).getJSONArray("crews").length() == 0 }
        waitFor("멤버를 내보냈어요")
    }

    @Test
    fun theAccountIsDeletedWithItsPassword(): Unit = with(service) {
        val handle = signUp("Bora")
        tap("계정 삭제")
        waitFor("계정을 삭제할까요?")
        rule.onNodeWithTag("delete-password").performTextReplacement("password1")
        tap("삭제")
        // Waits until the account is cleared and no task is running, so the deletion request has
        // finished before the login check.
        settle { vm.account.value == null && !vm.busy.value }
        // The server no longer knows the runner.
        val login = runCatching { call("POST", "/auth/login", JSONObject().put("handle", handle).put("password", "password1")) }
        assertTrue(login.exceptionOrNull() is ServiceFailure)
    }

    /** Turns crew alerts on in the account page, as far as the server's acknowledgement. */
    private fun turnAlertsOn(): Unit = with(service) {
        tap("크루 알림 허용")
        // API 35 asks for the notification permission first.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The permission is granted in the shadow application, then a granted result is delivered
        // to the activity on the UI thread, as the system would do.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("알림 수신을 등록 중이에요.")
        // Google's push service would answer the registration with the installation id.
        Robolectric.buildService(CrewMessagingService::class.java).create().get().onRegistered("fid_${UUID.randomUUID().toString().replace("-", "")}")
        runSync("stepup-push-registration")
        waitFor("크루 알림이 켜져 있어요.")
    }

    @Test
    fun crewAlertsAreRegisteredWithTheServerAndTurnedOff(): Unit = with(service) {
        signUp("Hana")
        turnAlertsOn()
        assertEquals(true, CrewPush.coordinator.snapshot.value!!.acknowledged!!.enabled)
        tap("크루 알림 끄기")
        waitFor("이 계정의 크루 알림이 꺼져 있어요.")
        // Turning alerts off queues another registration; once it has run, nothing is pending and
        // the acknowledged state is disabled.
        runSync("stepup-push-registration")
        val state = CrewPush.coordinator.snapshot.value!!
        assertEquals(null, state.pending)
        assertEquals(false, state.acknowledged!!.enabled)
    }

    @Test
    fun aCrewMessageNotifiesAndItsNotificationOpensTheChat(): Unit = with(service) {
        signUp("Dami")
        tap("크루")
        field("크루 이름", "Morning Loop")
        tap("만들기")
        waitFor("운영자")
        // The user has only this crew, so index 0 is the one just created.
        val ours = call("GET", "/crews", session = vm.account.value).getJSONArray("crews").getJSONObject(0).getString("id")
        val theirs = call("POST", "/crews", JSONObject().put("name", "Far Away").put("description", ""), otherRunner(uniqueHandle("far")))
        tap("계정")
        turnAlertsOn()
        val state = CrewPush.coordinator.snapshot.value!!
        val messaging = Robolectric.buildService(CrewMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The data push carries the installation id and the acknowledged revision, so it matches
        // the current registration; [extra] adds a note field.
        fun receive(crewId: String, extra: String = "") = messaging.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "crew_message")
            putString("crewId", crewId)
            putString("installationId", state.installationId)
            putString("registrationRevision", state.acknowledged!!.revision.toString())
            if (extra.isNotEmpty()) putString("note", extra)
        }))
        // A tap hands the notification's intent to the running singleTop activity.
        fun open() = rule.runOnUiThread {
            // The shadow exposes the Intent wrapped in the notification's PendingIntent; single()
            // fails unless exactly one notification is posted.
            val intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
        }

        // Malformed: a crew id that is no UUID, and a value over 200 characters.
        receive("crew-1")
        receive(ours, "x".repeat(201))
        // Both malformed pushes are dropped without posting anything.
        assertEquals(0, notifications.allNotifications.size)

        receive(ours)
        // The notification carries only the app name and a fixed line, not the crew or the
        // message.
        val shown = notifications.allNotifications.single()
        assertEquals("StepUp", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("새 크루 메시지가 있어요", shown.extras.getString(Notification.EXTRA_TEXT))
        open()
        waitFor("실시간 연결됨")
        rule.onNodeWithText("Morning Loop").assertExists()

        // The server sends pushes for the runner's crews only; one for a crew they are not in opens nothing.
        receive(theirs.getString("id"))
        open()
        waitFor("지금 참여 중인 크루의 알림이 아니에요.")
    }
}
