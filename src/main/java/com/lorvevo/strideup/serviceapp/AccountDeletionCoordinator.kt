/*
 * Runs account deletion so that it survives restarts: a pending deletion is written to the journal
 * before the server is called, and local data is removed only after the server confirms. request,
 * retry and resume each run through operation, which holds one mutex on the IO dispatcher, needs
 * initialize to have loaded the journal first, and publishes a user-facing message when an action
 * fails. retry and resume either confirm the deletion through the status endpoint or send it
 * again. finish wipes the owner's data and session, then clears the journal.
 */
package com.lorvevo.strideup.serviceapp

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountDeletionCoordinator(
    private val journal: DeletionJournal,
    private val dao: ActivityDao,
    private val vault: SessionVault,
    private val api: ServiceApi,
) {
    private val mutex = Mutex()
    private val state = MutableStateFlow<AccountDeletion?>(null)
    private val problem = MutableStateFlow<String?>(null)
    /**
     * Volatile because blocks reads it without taking the mutex.
     */
    @Volatile private var loaded = false
    /**
     * Held only in memory and never cleared, so blocks stays true for a finished owner after the
     * journal is cleared.
     */
    private val deletedOwners = ConcurrentHashMap.newKeySet<String>()

    val pending: StateFlow<AccountDeletion?> = state.asStateFlow()
    val issue: StateFlow<String?> = problem.asStateFlow()

    // Until the journal is loaded every owner is treated as blocked.
    fun blocks(ownerId: String): Boolean =
        !loaded || state.value?.accountId == ownerId || deletedOwners.contains(ownerId)

    suspend fun initialize() = withContext(Dispatchers.IO) { mutex.withLock {
        // A second call does not reread the journal, so it cannot overwrite state set by later
        // operations.
        if (loaded) return@withLock
        state.value = journal.read()
        loaded = true
    } }

    private suspend fun <T> operation(block: suspend () -> T): T = withContext(Dispatchers.IO) { mutex.withLock {
        check(loaded) { "Deletion journal not loaded" }
        // Each operation clears the last message. checkCompleted can set a new one and still
        // return normally.
        problem.value = null
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation is rethrown without setting a message.
            throw error
        } catch (error: Exception) {
            // Only a ServiceFailure shows its own message. Every other exception gets the generic
            // text.
            problem.value = if (error is ServiceFailure) {
                error.message
            } else {
                "삭제 확인 또는 기기 정리를 마치지 못했어요. 기록은 임의로 지우지 않으며 다시 시도할 수 있어요."
            }
            throw error
        }
    } }

    suspend fun resume(): Boolean = operation {
        // Returns true when nothing is pending.
        val current = state.value ?: return@operation true
        if (current.confirmed || checkCompleted(current)) {
            // Reads state again because checkCompleted replaced it with the confirmed copy, and
            // finish requires confirmed.
            finish(state.value!!)
            true
        } else false
    }

    suspend fun request(account: AccountSession, password: String) {
        operation {
            // Only one deletion may be pending at a time.
            check(state.value == null) { "먼저 이전 삭제 요청을 확인해 주세요." }
            check(vault.session.value == account) { "로그인 계정이 변경됐어요." }
            if (!api.configured) throw ServiceFailure(0, "NOT_CONFIGURED", "서버 연결이 준비되지 않아 삭제를 시작하지 않았어요.")
            val deletion = AccountDeletion.create(account)
            // The journal is written before the network call, so a crash during the call still
            // leaves a record for resume or retry.
            journal.write(deletion)
            state.value = deletion
            send(deletion, account, password, freshRequest = true)
        }
    }

    suspend fun retry(password: String) {
        operation {
            val deletion = state.value ?: return@operation
            if (deletion.confirmed || checkCompleted(deletion)) {
                finish(state.value!!)
                return@operation
            }
            val active = vault.session.value
            if (active != null && active.userId != deletion.accountId) throw IOException("다른 계정으로 삭제를 재시도할 수 없어요.")
            // With no active session, it logs in again with the password, but only for the
            // journaled account.
            val session = active ?: createSession(deletion, password)
            send(deletion, session, password, freshRequest = false)
        }
    }

    private suspend fun createSession(deletion: AccountDeletion, password: String): AccountSession {
        val response = api.call("POST", "/auth/login", JSONObject()
            .put("handle", deletion.handle)
            .put("password", password), null)
        val user = response.getJSONObject("user")
        // The login is checked against the journaled account id before the session is saved.
        if (user.getString("id") != deletion.accountId) {
            throw IOException("이전 계정과 일치하지 않아 삭제하지 않았어요.")
        }
        vault.save(response)
        return requireNotNull(vault.session.value)
    }

    private suspend fun send(deletion: AccountDeletion, session: AccountSession, password: String, freshRequest: Boolean) {
        try {
            api.call("DELETE", "/me", JSONObject()
                .put("password", password)
                .put("deletionProof", deletion.proof()), session, 204)
        } catch (error: Exception) {
            // A first request the server rejected outright leaves nothing to resume, so the journal is dropped.
            val deletionRejected = error is ServiceFailure && freshRequest &&
                ((error.status == 401 && error.code in listOf("INVALID_CREDENTIALS", "AUTH_REQUIRED")) ||
                    (error.status == 400 && error.code in listOf("INVALID_INPUT", "DELETION_ACCOUNT_MISMATCH")))
            // For example, a 401 INVALID_CREDENTIALS on a first request clears the journal. The
            // same error on a retry keeps it, as does any other error.
            if (deletionRejected) {
                journal.clear()
                state.value = null
            }
            throw error
        }
        confirm(deletion)
        // After confirm, state holds the confirmed copy that finish requires.
        finish(state.value!!)
    }

    private suspend fun checkCompleted(deletion: AccountDeletion): Boolean {
        val response = try {
            api.call("POST", "/account-deletions/status", deletion.proof(), null, 200)
        } catch (error: ServiceFailure) {
            // Reports "not yet confirmed" as false instead of an error, so resume returns false
            // and the journal is kept.
            if (error.status == 404 && error.code == "DELETION_UNCONFIRMED") {
                problem.value = "서버의 삭제 완료를 아직 확인할 수 없어요. 실패했다는 뜻은 아니며, 확인 전에는 기기 기록을 지우지 않아요."
                return false
            }
            throw error
        }
        // Any mismatch throws an IllegalArgumentException, which keeps the journal. expiresAt 2000
        // with completedAt 1000 passes; equal values fail.
        require(
            response.getString("status") == "deleted" &&
                response.getString("deletionId") == deletion.deletionId &&
                response.getString("accountId") == deletion.accountId &&
                response.timestamp("expiresAt") > response.timestamp("completedAt"),
        )
        confirm(deletion)
        return true
    }

    private fun JSONObject.timestamp(key: String): Long {
        val value = get(key)
        // Only integral JSON values are accepted. A string or a double fails the require.
        require(value is Long || value is Int)
        val timestamp = (value as Number).toLong()
        require(timestamp > 0)
        return timestamp
    }

    private fun confirm(deletion: AccountDeletion) {
        val confirmed = deletion.copy(confirmed = true)
        journal.write(confirmed)
        state.value = confirmed
    }

    private suspend fun finish(deletion: AccountDeletion) {
        // The journal is cleared last. If the process stops earlier, the confirmed record remains,
        // and resume runs finish again.
        check(deletion.confirmed)
        dao.deleteAccountData(deletion.accountId)
        vault.clearForOwner(deletion.accountId)
        deletedOwners.add(deletion.accountId)
        journal.clear()
        state.value = null
        problem.value = null
    }
}
