/*
 * Exercises SubmissionActivity's screens with no server: the seeded profile and welcome, tab
 * navigation, a timed run, crew search and chat, crew creation, records, profile edits and the
 * full data reset. Each test starts from FreshApp and passes the welcome screen first. Waits poll
 * the Compose tree for up to five seconds, and tick drives the run timer by stepping Robolectric's
 * main looper clock.
 */
package com.lorvevo.strideup.submission

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import com.lorvevo.strideup.FreshApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SubmissionAppTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<SubmissionActivity>()

    /**
     * With [substring] false the whole text must match; a wait that runs past 5 seconds fails the
     * test.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTag(tag: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the welcome screen to disappear, so later lookups don't catch it while it is
     * leaving.
     */
    private fun welcome() {
        waitFor("환영합니다")
        rule.onNodeWithTag("welcome-start").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("환영합니다")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Tab items carry their title as a content description in the unmerged tree.
     */
    private fun tab(title: String) = rule.onNodeWithContentDescription(title, useUnmergedTree = true).performClick()

    /**
     * Advances the main looper one second at a time and lets Compose settle after each step, so
     * every timer tick is drawn before the next one.
     */
    private fun tick(seconds: Long) {
        repeat(seconds.toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.waitForIdle()
        }
    }

    @Test
    fun loadsTheSeedAndWelcomesOnce() {
        welcome()
        waitFor("지우님", substring = true)
        // Recreating the activity must keep the seeded name and must not show the welcome again.
        rule.activityRule.scenario.recreate()
        waitFor("지우님", substring = true)
        rule.onNodeWithText("환영합니다").assertDoesNotExist()
    }

    @Test
    fun tabsSwitchAndBackReturnsHome() {
        welcome()
        tab("크루")
        waitFor("우리, 같이 달릴까요?")
        tab("기록")
        waitFor("지금까지 달린 기록이에요.")
        // Back from a tab returns to home rather than leaving the app.
        Espresso.pressBack()
        waitFor("30분 달릴 준비가 되었어요?")
    }

    @Test
    fun runStartsPausesResumesAndFinishesIntoRecords() {
        welcome()
        rule.onNodeWithTag("home-start").performClick()
        waitFor("달리는 중")
        tick(3)
        // Three running seconds show 0.50 km and six show 1.00 km; the two seconds ticked while
        // paused add nothing.
        waitFor("0.50 km")
        rule.onNodeWithText("일시정지").performClick()
        waitFor("재개")
        tick(2)
        rule.onNodeWithText("0.50 km").assertExists()
        rule.onNodeWithText("재개").performClick()
        waitFor("달리는 중")
        tick(3)
        waitFor("1.00 km")
        rule.onNodeWithTag("home-finish").performClick()
        // Finishing asks for a confirmation before the run is saved.
        rule.onNodeWithText("마치기").performClick()
        waitFor("30분 달릴 준비가 되었어요?")
        tab("기록")
        // The records summary counts the one finished run and its time.
        waitFor("1회 기록 · 6분 달렸어요")
    }

    @Test
    fun runPausesInTheBackground() {
        welcome()
        rule.onNodeWithTag("home-start").performClick()
        waitFor("달리는 중")
        // Stopping and then resuming the activity pauses the run, so the resume button appears.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("재개")
    }

    @Test
    fun crewsSearchFilterOpenJoinAndInfo() {
        welcome()
        tab("크루")
        // The search term matches the Gwangalli crew and not the Banpo one.
        rule.onNodeWithTag("crew-search").performTextInput("바다")
        waitFor("광안리 모닝런")
        rule.onNodeWithText("반포 선셋 러너스").assertDoesNotExist()
        // The joined filter, added on top of the search, leaves nothing until the filters are
        // reset.
        rule.onNodeWithText("참여 중").performClick()
        waitFor("조건에 맞는 크루가 아직 없어요.")
        rule.onNodeWithText("필터 초기화").performClick()
        waitFor("반포 선셋 러너스")
        rule.onNodeWithTag("crew-search").performTextInput("광안리")
        rule.onNodeWithTag("crew-gwangalli").performClick()
        // Opening the crew goes to its chat, which is recognised by this message.
        waitFor("물론이죠! 광안리해수욕장 만남의 광장에서 만나서 편한 속도로 맞춰요.")
        rule.onNodeWithContentDescription("크루 정보").performClick()
        waitFor("일요일 아침 7:00")
        rule.onNodeWithText("닫기").performClick()
        rule.waitForIdle()
        Espresso.pressBack()
        // Back from the chat, the bottom bar's crew tab must be present before it is tapped.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("크루", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tab("크루")
        rule.onNodeWithText("참여 중", useUnmergedTree = true).assertExists()
        tab("홈")
        waitFor("광안리 모닝런")
    }

    @Test
    fun chatSendGetsTheHelpersReply() {
        welcome()
        tab("크루")
        rule.onNodeWithTag("crew-banpo").performClick()
        waitForTag("chat-input")
        rule.onNodeWithTag("chat-input").performTextInput("언제 달려요?")
        rule.onNodeWithTag("chat-send").performClick()
        // The draft shows the same text until it is sent: wait for the sent label instead.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("보냄"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("언제 달려요?").assertExists()
        // The helper's reply comes after a delay, so the clock moves one second before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("이 크루의 러닝 약속은 화·목 저녁 7:30예요. 편한 시간도 자유롭게 제안해 보세요!")
    }

    @Test
    fun createCrewRefusesAShortNameAndAddsAValidCrew() {
        welcome()
        tab("크루")
        // The crew screen's second tab holds the creation form.
        rule.onNodeWithTag("crew-tab-1").performClick()
        rule.onNodeWithTag("create-name").performTextInput("가")
        rule.onNodeWithTag("create-region").performTextInput("경기 수원")
        rule.onNodeWithTag("create-time").performTextInput("금요일 20:00")
        rule.onNodeWithTag("create-place").performTextInput("광교호수공원")
        // The form is a lazy list, so the submit button is scrolled into composition before it is
        // checked.
        rule.onNodeWithTag("create-list").performScrollToNode(hasTestTag("create-submit"))
        // A one-character name keeps submit disabled.
        rule.onNodeWithTag("create-submit").assertIsNotEnabled()
        // Input is appended, so "가" plus "나 호수런" gives "가나 호수런".
        rule.onNodeWithTag("create-name").performTextInput("나 호수런")
        rule.onNodeWithTag("create-submit").performClick()
        // Back on the list (the form's field holds the name too).
        waitForTag("crew-search")
        waitFor("가나 호수런")
        // Filtering by the region's first word lists the new crew with its region and place.
        rule.onNodeWithText("경기").performClick()
        waitFor("경기 수원 · 광교호수공원")
    }

    @Test
    fun recordsOpenARunsDetail() {
        welcome()
        tab("기록")
        // With no runs of its own, the records page shows the empty note next to the sample runs.
        rule.onNodeWithText("아직 기록이 없어요").assertExists()
        rule.onNodeWithTag("run-open-sample-2").performClick()
        waitFor("예시 기록이에요.")
        waitFor("3.60")
        Espresso.pressBack()
        waitFor("지금까지 달린 기록이에요.")
    }

    @Test
    fun renameShowsTheNewName() {
        welcome()
        tab("내 정보")
        rule.onNodeWithTag("profile-edit-name").performClick()
        rule.onNodeWithTag("profile-name").performTextClearance()
        rule.onNodeWithTag("profile-name").performTextInput("민준")
        rule.onNodeWithText("변경").performClick()
        tab("홈")
        waitFor("민준님", substring = true)
    }

    @Test
    fun fontLicenseOpensAndCloses() {
        welcome()
        tab("내 정보")
        rule.onNodeWithTag("profile-font-license").performClick()
        waitFor("SIL Open Font License", substring = true)
        rule.onNodeWithText("닫기").performClick()
        // Closing the licence removes its text from the tree.
        rule.onNodeWithTag("font-license-text").assertDoesNotExist()
    }

    @Test
    fun deleteAllDataStartsAgainFromTheSeed() {
        welcome()
        tab("크루")
        rule.onNodeWithTag("crew-banpo").performClick()
        waitForTag("chat-input")
        Espresso.pressBack()
        tab("내 정보")
        // Deleting everything, even after a chat was opened, returns to the welcome screen, and
        // the profile then counts zero.
        rule.onNodeWithTag("profile-delete-all").performClick()
        waitFor("환영합니다")
        welcome()
        tab("내 정보")
        waitFor("0개")
    }
}
