/*
 * Keeps one device's push registration in step with the signed-in account, persists it in a
 * PushJournal and publishes it through snapshot. initialize must load the journal before
 * reconcile, which checks it, while wants returns false until then. reconcile derives the desired
 * binding and queues it as pending under a new revision. The SDK callbacks record the endpoint,
 * and upload sends the pending binding and moves it to acknowledged. accepts filters incoming
 * messages against the acknowledged binding. mutex guards the state, and networkMutex serializes
 * uploads so no send runs while the state lock is held.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class PushRegistrationCoordinator(
    private val journal: PushJournal,
    private val now: () -> Long = System::currentTimeMillis
) {
    private val mutex = Mutex()
    private val networkMutex = Mutex()
    /**
     * Set only by initialize.
     */
    private var loaded = false
    private val mutableState = MutableStateFlow<PushState?>(null)
    val snapshot: StateFlow<PushState?> = mutableState.asStateFlow()

    /**
     * The journal is written before the flow is updated, so if write throws, observers keep the
     * previous state.
     */
    private fun save(value: PushState) {
        journal.write(value)
        mutableState.value = value
    }

    suspend fun initialize() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!loaded) {
                // A null read means no stored state, and reconcile then creates one only on
                // explicit consent.
                mutableState.value = journal.read()
                loaded = true
            }
        }
    }

    /**
     * Lock-free read that is true only for an unexpired session whose user owns the stored
     * consent, with every flag allowing push.
     */
    fun wants(account: AccountSession?, permitted: Boolean, configured: Boolean, blocked: Boolean): Boolean {
        val state = mutableState.value ?: return false
        return loaded && account != null && account.expiresAt > now() && state.consent && state.consentOwner == account.userId &&
            permitted && configured && !blocked
    }

    suspend fun reconcile(
        account: AccountSession?,
        permitted: Boolean,
        configured: Boolean,
        blocked: Boolean,
        consent: Boolean? = null
    ) = withContext(Dispatchers.IO) {
        mutex.withLock {
            check(loaded)
            // Without stored state and without consent == true, nothing is created or saved.
            if (mutableState.value == null && consent != true) return@withLock
            val originalMutable = mutableState.value
            var state = originalMutable ?: PushState.create()
            // A missing or expired session clears owner, consent, endpoint and bindings, but
            // installation and revision stay so later revisions keep increasing.
            if (account == null || account.expiresAt <= now()) {
                state = state.copy(
                    consentOwner = null, consent = false, endpoint = null,
                    pending = null, acknowledged = null
                )
            } else {
                // A different user starts with consent false, before any explicit consent value is
                // applied.
                if (state.consentOwner != account.userId) {
                    state = state.copy(consentOwner = account.userId, consent = false)
                }
                if (consent != null) state = state.copy(consent = consent)
                val eligible = state.consent && permitted && configured && !blocked && state.endpoint != null
                val current = state.pending ?: state.acknowledged
                // The revision here is a placeholder, because the comparison below copies it into
                // current before checking equality.
                val target = PushBinding(
                    state.revision, account.userId, pushSessionHash(account),
                    if (eligible) state.endpoint else null, eligible
                )
                // A new revision is queued when the binding changed or an acknowledged one is a day old.
                if ((eligible || current != null) && ((current?.copy(revision = target.revision) != target) ||
                        (state.pending == null && eligible && now() - state.acknowledgedAt >= 86_400_000L))
                ) {
                    // Past this bound the check throws and nothing is saved.
                    check(state.revision < 9_007_199_254_740_991L)
                    state = state.copy(
                        revision = state.revision + 1,
                        pending = target.copy(revision = state.revision + 1)
                    )
                }
            }
            // Structural equality skips the journal write when nothing changed.
            if (state != originalMutable) {
                save(state)
            }
        }
    }

    suspend fun sdkStarting() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val state = mutableState.value ?: return@withLock
            save(state.copy(sdkRegistered = true))
        }
    }

    suspend fun registered(fid: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Ids that are not 20–200 letters, digits, underscores or hyphens throw before any
            // state is touched.
            require(fid.matches(Regex("[A-Za-z0-9_-]{20,200}")))
            val state = mutableState.value ?: return@withLock
            save(state.copy(endpoint = fid, sdkRegistered = true, sdkAt = now()))
        }
    }

    suspend fun unregistered() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val state = mutableState.value ?: return@withLock
            save(state.copy(endpoint = null, sdkRegistered = false, sdkAt = 0L))
        }
    }

    /**
     * False when there is no state, and true when unregistered, without an endpoint, or last
     * registered at least a day ago.
     */
    fun needsSdkRefresh(): Boolean = mutableState.value
        ?.let { !it.sdkRegistered || it.endpoint == null || now() - it.sdkAt >= 86_400_000L } == true

    suspend fun upload(
        account: AccountSession,
        current: () -> Boolean,
        send: suspend (String, JSONObject) -> JSONObject
    ) {
        networkMutex.withLock {
            // The state is read under mutex and the lock is released, so the send below does not
            // block state updates.
            val state = mutex.withLock { mutableState.value } ?: return
            val binding = state.pending ?: return
            // Skipped when the caller reports the session stale or the pending binding belongs to
            // another user or session.
            if (!current() || binding.ownerId != account.userId || binding.sessionHash != pushSessionHash(account)) return
            val response = try {
                send(state.installationId, state.request(binding))
            } catch (failure: ServiceFailure) {
                // The server dropped this installation; start over with fresh credentials.
                if (failure.status == 409 && failure.code == "PUSH_REGISTRATION_RESET" && current()) {
                    // The reset applies only if the state is unchanged since the send began, and
                    // the failure is rethrown either way.
                    mutex.withLock {
                        if (mutableState.value == state) {
                            val fresh = PushState.create()
                            save(
                                state.copy(
                                    installationId = fresh.installationId, installationSecret = fresh.installationSecret,
                                    revision = 0, pending = null, acknowledged = null, acknowledgedAt = 0L
                                )
                            )
                        }
                    }
                }
                throw failure
            }
            // The response must echo this installation and revision, otherwise it throws and
            // nothing is saved.
            require(response.get("installationId") == state.installationId && response.strictLong("revision") == binding.revision)
            val enabled = response.strictBool("enabled")
            // The server may not enable a binding that was sent disabled.
            require(!enabled || binding.enabled)
            mutex.withLock {
                val latest = mutableState.value
                // A binding queued by reconcile during the send stays pending for the next upload.
                if (
                    latest != null &&
                    latest.installationId == state.installationId &&
                    latest.pending == binding &&
                    current()
                ) {
                    val acknowledged = binding.copy(endpoint = if (enabled) binding.endpoint else null, enabled = enabled)
                    // When the server declines an enabled binding, the endpoint is cleared and
                    // sdkAt reset, so needsSdkRefresh turns true.
                    val clearedEndpoint = binding.enabled && !enabled
                    save(
                        latest.copy(
                            endpoint = if (clearedEndpoint) null else latest.endpoint,
                            sdkAt = if (clearedEndpoint) 0L else latest.sdkAt,
                            pending = null, acknowledged = acknowledged, acknowledgedAt = now()
                        )
                    )
                }
            }
        }
    }

    fun accepts(
        data: Map<String, String>,
        account: AccountSession?,
        permitted: Boolean,
        configured: Boolean,
        blocked: Boolean
    ): String? {
        account ?: return null
        if (!wants(account, permitted, configured, blocked)) return null
        val state = mutableState.value ?: return null
        val binding = state.acknowledged ?: return null
        // Messages without a crewId that passes pushUUID are rejected first.
        val crewId = data["crewId"]?.takeIf(::pushUUID) ?: return null
        // A message is accepted only for the revision the server acknowledged for this
        // installation and an enabled binding of the same user and session.
        val eligible = data["type"] == "crew_message" &&
            data["installationId"] == state.installationId &&
            data["registrationRevision"] == binding.revision.toString() &&
            binding.enabled && binding.ownerId == account.userId &&
            binding.sessionHash == pushSessionHash(account)
        return crewId.takeIf { eligible }
    }
}
