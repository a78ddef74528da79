/*
 * Tests crew management through ServiceViewModel against the in-process server: creating a crew,
 * joining by code, rotating the code, removing a member, handing over ownership, leaving,
 * deleting, reporting, moderating and blocking. Other runners act by raw call() with their own
 * sessions, while the signed-in user acts through vm.act. The crews() helper reads the local crew
 * cache for the vault's current session, so it only works after a sign-in.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceCrewTest {
    @get:Rule
    val service = ServiceApp()

    private fun crews() = runBlocking {
        // first() takes the cached crew list as it is at the time of the call.
        ActivityServices.store.dao().crews(ActivityServices.vault.session.value!!.userId).first()
    }

    /**
     * The default handle is made unique per call, so accounts never clash across tests.
     */
    private fun ServiceApp.signedIn(handle: String = uniqueHandle("runner")): ServiceViewModel {
        val vm = ServiceViewModel(app)
        vm.act { authenticate(handle, "password1", "Runner", null) }
        return vm
    }

    private fun ServiceApp.join(code: String, runner: AccountSession) =
        call("POST", "/crews/join", JSONObject().put("inviteCode", code), runner)

    @Test
    fun aCrewIsCreatedJoinedByItsCodeAndTheCodeRotates() = with(service) {
        val vm = signedIn()
        // The creator gets the owner role and an invite code.
        vm.act { createCrew("Dawn Patrol", "Han river at six") }
        val code = vm.inviteCode.value!!
        val crew = crews().single()
        assertEquals("owner", crew.role)
        join(code, otherRunner(uniqueHandle("b")))
        vm.openCrew(crew)
        // Members load after the crew is opened: the creator plus one joiner makes 2.
        settle { vm.members.value.size == 2 }

        vm.act { rotateInvite() }
        val rotated = vm.inviteCode.value!!
        assertNotEquals(code, rotated)
        val late = otherRunner(uniqueHandle("c"))
        // Once the code has rotated, the old code finds no crew (404) and only the new one admits
        // runners.
        assertEquals(404, (runCatching { join(code, late) }.exceptionOrNull() as ServiceFailure).status)
        join(rotated, late)

        // And the other way round: joining someone else's crew by its code.
        val host = otherRunner(uniqueHandle("host"))
        val theirs = call("POST", "/crews", JSONObject().put("name", "Night Owls").put("description", ""), host)
        // Whitespace around the code is trimmed, and the user joins as a member.
        vm.act { joinCrew("  " + theirs.getString("inviteCode") + " ") }
        assertEquals("member", crews().single { it.name == "Night Owls" }.role)
    }

    @Test
    fun theOwnerRemovesHandsOverLeavesAndDeletes() = with(service) {
        val vm = signedIn()
        vm.act { createCrew("Striders", "") }
        val code = vm.inviteCode.value!!
        val b = otherRunner(uniqueHandle("b"))
        val c = otherRunner(uniqueHandle("c"))
        join(code, b)
        join(code, c)
        val crew = crews().single()
        vm.openCrew(crew)
        settle { vm.members.value.size == 3 }

        // Removing a member also expires the invite code, as the notice says, and the removed
        // runner's member request then returns 404.
        vm.act { manageCrew(crew.id, "remove", c.userId) }
        assertEquals("멤버를 내보냈어요. 이전 초대 코드는 만료됐어요.", vm.notice.value)
        assertEquals(2, vm.members.value.size)
        assertEquals(404, (runCatching { call("GET", "/crews/${crew.id}/members", session = c) }.exceptionOrNull() as ServiceFailure).status)

        // The handover makes b the owner and drops my cached role to member.
        vm.act { manageCrew(crew.id, "transfer", b.userId) }
        assertEquals("운영자를 변경했어요.", vm.notice.value)
        assertEquals("owner", vm.members.value.single { it.id == b.userId }.role)
        assertEquals("member", crews().single().role)

        // Leaving clears the selected crew and removes the crew from the local cache.
        vm.act { manageCrew(crew.id, "leave") }
        assertEquals("크루에서 탈퇴했어요.", vm.notice.value)
        assertNull(vm.selectedCrew.value)
        assertTrue(crews().isEmpty())

        // A second crew is created because this user no longer owns Striders and so cannot delete
        // it.
        vm.act { createCrew("Short lived", "") }
        val second = crews().single()
        vm.openCrew(second)
        vm.act { manageCrew(second.id, "delete") }
        assertEquals("크루를 삭제했어요.", vm.notice.value)
        assertTrue(crews().isEmpty())
    }

    @Test
    fun aBlockHidesTheSenderAndAReportReachesTheModerators() = with(service) {
        val host = otherRunner(uniqueHandle("host"))
        // The host creates the crew and posts before this user joins, so the message reaches the
        // chat as history.
        val crew = call("POST", "/crews", JSONObject().put("name", "Open Crew").put("description", ""), host)
        call("POST", "/crews/${crew.getString("id")}/messages", JSONObject().put("clientId", "c-1").put("body", "buy my shoes"), host)
        // With this fixed handle, the account is expected to hold moderation rights.
        val vm = signedIn("mod_kim")
        vm.act { joinCrew(crew.getString("inviteCode")) }
        val watch = watch(vm)
        vm.openCrew(crews().single())
        settle { vm.messages.value.any { it.body == "buy my shoes" } }
        val spam = vm.messages.value.single()

        vm.act { report(spam) }
        assertEquals("신고를 접수했어요.", vm.notice.value)
        assertTrue(vm.canModerate.value)
        vm.act { refreshReports("open") }
        val report = vm.moderationReports.value.single()
        assertEquals("buy my shoes", report.body)
        // Resolving with action "remove", a reason and the password moves the report from the open
        // list to the resolved list.
        vm.act { resolveReport(report.id, "resolve-1", "remove", "Selling", "password1") {} }
        assertEquals("신고 처리를 기록했어요.", vm.notice.value)
        assertTrue(vm.moderationReports.value.isEmpty())
        vm.act { refreshReports("resolved") }
        assertTrue(vm.moderationReports.value.single().resolved)

        vm.act { block(spam) }
        // Blocking hides every message from the host while the crew stays selected.
        settle { vm.messages.value.none { it.senderId == host.userId } && vm.selectedCrew.value != null }
        vm.act { refreshBlocks() }
        assertEquals(host.userId, vm.blockedUsers.value.single().id)
        vm.act { unblock(host.userId) }
        assertEquals("차단을 해제했어요. 이 사용자의 메시지가 다시 표시됩니다.", vm.notice.value)
        assertTrue(vm.blockedUsers.value.isEmpty())
        watch.cancel()
    }
}
