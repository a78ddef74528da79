/*
 * Tests crew chat in ServiceViewModel: live delivery, the outbox that holds sends until runSync
 * uploads them, read counts, deletion, refused sends and paging of older history. Each test calls
 * watch(vm) first and cancels the returned handle at the end. openChat signs in, creates a crew,
 * has a second runner join by the invite code, opens the crew and waits for the live connection.
 */
package com.lorvevo.strideup.serviceapp

import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceChatTest {
    @get:Rule
    val service = ServiceApp()

    /**
     * A getter, so each use reads ActivityServices.store as it stands at that moment.
     */
    private val dao get() = ActivityServices.store.dao()

    /** The user's crew with one more runner in it, open in the chat. */
    private fun ServiceApp.openChat(vm: ServiceViewModel): Pair<CachedCrew, AccountSession> {
        vm.act { authenticate(uniqueHandle("me"), "password1", "Me", null) }
        vm.act { createCrew("Chat Crew", "") }
        val mate = otherRunner(uniqueHandle("mate"))
        // The mate joins with the code the view model holds after createCrew.
        call("POST", "/crews/join", JSONObject().put("inviteCode", vm.inviteCode.value), mate)
        // A new account belongs to exactly this one crew, so single() fails if the cache holds
        // more or fewer.
        val crew = runBlocking { dao.crews(vm.account.value!!.userId).first() }.single()
        vm.openCrew(crew)
        // Waiting for the connection makes the later server posts arrive as live updates and not
        // only on a reload.
        settle { vm.connected.value }
        return crew to mate
    }

    private fun ServiceApp.post(crew: CachedCrew, from: AccountSession, body: String) =
        call("POST", "/crews/${crew.id}/messages", JSONObject().put("clientId", UUID.randomUUID().toString()).put("body", body), from)

    @Test
    fun liveUpdatesSendingReadsAndDeleting() = with(service) {
        val vm = ServiceViewModel(app)
        val watch = watch(vm)
        val (crew, mate) = openChat(vm)
        post(crew, mate, "Anyone running tonight?")
        settle { vm.messages.value.any { it.body == "Anyone running tonight?" } }

        var queued = false
        // The body is trimmed before it is queued, so "  Me! 8pm  " goes out as "Me! 8pm", and the
        // callback reports that it was queued.
        vm.act { send("  Me! 8pm  ") { queued = true } }
        assertTrue(queued)
        settle { vm.outbox.value.isNotEmpty() }
        assertEquals("Me! 8pm", vm.outbox.value.single().body)
        // The message stays in the outbox until runSync uploads it; after that the outbox is empty
        // and the message shows among the crew's messages.
        runSync()
        settle { vm.outbox.value.isEmpty() && vm.messages.value.any { it.body == "Me! 8pm" } }
        val mine = vm.messages.value.single { it.body == "Me! 8pm" }

        // The mate reads it: its read count comes through the live stream.
        call("POST", "/reads/reconcile", JSONObject().put("positions", JSONArray().put(mine.readProof().json())), mate)
        settle { vm.readCounts.value[mine.id] == 1 }

        // Deleting the mate's message is expected to change nothing, so no message ends up marked
        // deleted.
        vm.act { deleteMessage(vm.messages.value.single { it.senderId == mate.userId }) }
        assertTrue(vm.messages.value.none { it.deleted })
        vm.act { deleteMessage(mine) }
        settle { vm.messages.value.single { it.id == mine.id }.deleted }
        val window = call("GET", "/crews/${crew.id}/messages/window?limit=100", session = mate)
        // The mate's post came first, so my message sits at index 1 of the window and must carry a
        // deletedAt.
        assertTrue(!window.getJSONArray("messages").getJSONObject(1).isNull("deletedAt"))
        watch.cancel()
    }

    @Test
    fun aRefusedMessageFailsUntilRetried() = with(service) {
        val vm = ServiceViewModel(app)
        val watch = watch(vm)
        openChat(vm)
        val me = vm.account.value!!
        // Addressed to a random crew id that no crew has, with a timestamp of 1.
        val gone = OutgoingMessage(UUID.randomUUID().toString(), me.userId, UUID.randomUUID().toString(), "to nowhere", 1L)
        runBlocking { dao.enqueue(gone) }
        runSync()
        // The server refuses a message to a crew that does not exist: it is marked failed, not retried.
        assertTrue(runBlocking { dao.pendingMessages(me.userId) }.isEmpty())
        // Retrying puts the failed message back among the pending ones.
        vm.act { retryMessage(gone) }
        assertEquals(listOf(gone.clientId), runBlocking { dao.pendingMessages(me.userId) }.map { it.clientId })
        watch.cancel()
    }

    @Test
    fun olderHistoryLoadsOnRequest() = with(service) {
        val vm = ServiceViewModel(app)
        val watch = watch(vm)
        val (crew, mate) = openChat(vm)
        // 130 posts against a window of 100: the first load shows messages 30 to 129, and
        // loadOlder adds 0 to 29.
        repeat(130) { post(crew, mate, "message $it") }
        // Closing and reopening the crew makes the window load again with all 130 messages on the
        // server.
        vm.openCrew(null)
        vm.openCrew(crew)
        settle { vm.messages.value.size == 100 && vm.olderAvailable.value }
        assertEquals("message 30", vm.messages.value.first().body)
        vm.act { loadOlder() }
        settle { vm.messages.value.size == 130 }
        assertEquals("message 0", vm.messages.value.first().body)
        watch.cancel()
    }
}
