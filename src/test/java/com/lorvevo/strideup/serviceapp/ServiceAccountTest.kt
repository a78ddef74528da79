/*
 * Drives ServiceViewModel through account flows against the server that the ServiceApp rule runs
 * in process, using the rule's act, call, uniqueHandle, settle and restart helpers. It covers
 * registering, signing in, recovery by code and signing out, and checks that deleting an account
 * removes only that owner's runs. It also checks that a deletion journal written before a restart
 * keeps local data until the server has deleted the account, and that refresh brings server runs
 * into the local store.
 */
package com.lorvevo.strideup.serviceapp

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceAccountTest {
    @get:Rule
    val service = ServiceApp()

    /**
     * A finished run row in which only the id and owner vary, so the tests can tell whose runs
     * survive a deletion.
     */
    private fun run(id: String, owner: String) = TrackedRun(id, owner, 1_000L, 61_000L, 60_000L, 80, 0.0, "[]", "complete", "good")

    @Test
    fun registerSignInRecoverAndSignOut() = with(service) {
        val vm = ServiceViewModel(app)
        val handle = uniqueHandle("mina")
        // A first authenticate with a display name creates the account and leaves a recovery code
        // in the view model.
        vm.act { authenticate(handle, "password1", "Mina", null) }
        val first = vm.account.value!!
        assertEquals("Mina", first.displayName)
        val code = vm.recoveryCode.value!!
        // The session is kept encrypted and read back by a new vault.
        assertEquals(first, SessionVault(app).load()!!.session)

        vm.act { logout() }
        assertNull(vm.account.value)
        // After logout the server answers the old session with 401, so signing out reaches the
        // server and does not only clear local state.
        val refused = runCatching { call("GET", "/crews", session = first) }.exceptionOrNull() as ServiceFailure
        assertEquals(401, refused.status)

        vm.act { authenticate(handle, "wrong-password", null, null) }
        assertEquals("아이디 또는 비밀번호가 맞지 않아요.", vm.error.value)
        vm.act { authenticate(handle, "password1", null, null) }
        assertEquals(first.userId, vm.account.value!!.userId)
        vm.act { logout() }

        // The recovery code with a new password resets the password on the same user id and
        // replaces the used code with a new one.
        vm.act { authenticate(handle, "password9", null, code) }
        assertEquals(first.userId, vm.account.value!!.userId)
        assertNotEquals(code, vm.recoveryCode.value)
        vm.act { logout() }
        // Once the reset has happened, the old password no longer signs in.
        vm.act { authenticate(handle, "password1", null, null) }
        assertNull(vm.account.value)
    }

    @Test
    fun deletingTheAccountWipesItsDataOnceTheServerHasDoneIt() = with(service) {
        val vm = ServiceViewModel(app)
        vm.act { authenticate(uniqueHandle("jae"), "password1", "Jae", null) }
        val me = vm.account.value!!
        val dao = ActivityServices.store.dao()
        runBlocking { dao.save(run(UUID.randomUUID().toString(), me.userId)) }
        runBlocking { dao.save(run(UUID.randomUUID().toString(), "guest")) }
        // After the server confirms the deletion, only this user's pending runs are removed, and
        // the guest run is kept.
        vm.act { deleteAccount("password1") }
        assertEquals("계정과 이 기기의 기록을 삭제했어요.", vm.notice.value)
        assertNull(vm.account.value)
        assertNull(vm.pendingDeletion.value)
        assertTrue(runBlocking { dao.pendingRuns(me.userId) }.isEmpty())
        assertEquals(1, runBlocking { dao.pendingRuns("guest") }.size)
    }

    @Test
    fun aPendingDeletionKeepsLocalDataUntilTheServerConfirmsIt() = with(service) {
        val vm = ServiceViewModel(app)
        vm.act { authenticate(uniqueHandle("sora"), "password1", "Sora", null) }
        val me = vm.account.value!!
        val runId = UUID.randomUUID().toString()
        runBlocking { ActivityServices.store.dao().save(run(runId, me.userId)) }
        // The app stopped after writing its deletion journal, before the server answered.
        val deletion = AccountDeletion.create(me)
        EncryptedDeletionJournal(app).write(deletion)
        restart()

        val later = ServiceViewModel(app)
        // The pending deletion is loaded asynchronously, so the test waits for it before resuming.
        settle { later.pendingDeletion.value != null }
        // While the server still has the account, resuming reports an issue and keeps both the run
        // and the signed-in session.
        later.act { resumeDeletion() }
        assertNotNull(later.deletionIssue.value)
        assertNotNull(runBlocking { ActivityServices.store.dao().run(runId) })
        assertEquals(me, later.account.value)

        // The request did reach the server.
        call("DELETE", "/me", JSONObject().put("password", "password1").put("deletionProof", deletion.proof()), me)
        later.act { resumeDeletion() }
        assertEquals("계정과 이 기기의 기록 정리를 마쳤어요.", later.notice.value)
        assertNull(later.pendingDeletion.value)
        assertNull(later.account.value)
        assertNull(runBlocking { ActivityServices.store.dao().run(runId) })
    }

    @Test
    fun refreshBringsBackTheRunsTheServerHas() = with(service) {
        val vm = ServiceViewModel(app)
        vm.act { authenticate(uniqueHandle("yuna"), "password1", "Yuna", null) }
        val me = vm.account.value!!
        val id = UUID.randomUUID().toString()
        val track = JSONArray()
        // Three fixes 0.0005° of latitude (about 55 m) and ten seconds apart, built as the
        // server's track JSON.
        listOf(0.0, 0.0005, 0.0010).forEachIndexed { i, d ->
            track.put(JSONObject().put("lat", 37.5 + d).put("lng", 127.0).put("t", 1_000L + i * 10_000L).put("accuracy", 5.0).put("segment", 0))
        }
        call("PUT", "/runs/$id", JSONObject().put("startedAt", 1_000L).put("endedAt", 21_000L).put("activeSeconds", 20)
            .put("steps", 40).put("track", track), me)
        vm.act { refresh() }
        val stored = runBlocking { ActivityServices.store.dao().run(id) }!!
        assertEquals(me.userId, stored.ownerId)
        // A refreshed run is stored under the signed-in owner and marked synced, and its 20 active
        // seconds become 20,000 ms.
        assertEquals("synced", stored.syncStatus)
        assertEquals(20_000L, stored.activeMillis)
    }
}
