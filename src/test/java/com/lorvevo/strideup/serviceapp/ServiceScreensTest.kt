package com.lorvevo.strideup.serviceapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorvevo.strideup.FreshApp
import com.lorvevo.strideup.MainActivity
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The service app's jobs, tapped through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServiceScreensTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val service = ServiceApp()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = service.settle {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps [text] once it is there and enabled, and the view model has no task running. */
    private fun tap(text: String) {
        val vm = ViewModelProvider(rule.activity)[ServiceViewModel::class.java]
        repeat(3) { service.settle { !vm.busy.value }; Thread.sleep(50) }
        service.settle { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and isEnabled()).performClick()
    }

    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** Signs a new runner in through the account page; returns the handle. */
    private fun signUp(name: String): String {
        val handle = uniqueHandle(name)
        waitFor("오늘도 한 걸음 더")
        tap("계정")
        tap("새 계정 만들기")
        field("아이디", handle)
        field("표시 이름", name)
        field("비밀번호", "password1")
        tap("계정 만들기")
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

    @Test
    fun aChatMessageIsSentAndDeleted(): Unit = with(service) {
        signUp("Sora")
        tap("크루")
        field("크루 이름", "Chat Crew")
        tap("만들기")
        waitFor("운영자")
        tap("Chat Crew")
        waitFor("실시간 연결됨")
        rule.onNodeWithTag("chat-draft").performTextInput("See you at 8")
        tap("보내기")
        runSync()
        waitFor("See you at 8")
        service.settle { rule.onAllNodes(hasText("보내는 중…")).fetchSemanticsNodes().isEmpty() }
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
        val code = rule.onNodeWithTag("invite-code").fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        val mate = otherRunner(uniqueHandle("mate"))
        call("POST", "/crews/join", JSONObject().put("inviteCode", code), mate)
        tap("Striders")
        waitFor("실시간 연결됨")
        tap("관리")
        waitFor("@${mate.handle}")
        tap("멤버 내보내기")
        waitFor("멤버를 내보낼까요?")
        tap("확인")
        service.settle { call("GET", "/crews", session = mate).getJSONArray("crews").length() == 0 }
        waitFor("멤버를 내보냈어요")
    }
}
