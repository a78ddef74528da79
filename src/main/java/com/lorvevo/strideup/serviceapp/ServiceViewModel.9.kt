package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val services = ActivityServices
    private val dao = services.store.dao()
    private val cacheRevision = AtomicLong()

    fun send(text: String, onQueued: () -> Unit) {
        task {
            val crew = selectedCrew.value ?: return@task
            val session = account.value ?: return@task
            val body = text.trim()
            // Blank or over-4,000-character text is dropped silently, and onQueued is not called.
            if (body.isEmpty() || body.length > 4_000) return@task
            dao.enqueue(
                OutgoingMessage(
                    clientId = UUID.randomUUID().toString(),
                    ownerId = session.userId,
                    crewId = crew.id,
                    body = body,
                    createdAt = System.currentTimeMillis(),
                ),
            )
            onQueued()
            services.scheduleSync(getApplication())
        }
    }

    fun retryMessage(message: OutgoingMessage) {
        task {
            dao.messageState(message.clientId, message.ownerId, "pending", "")
            services.scheduleSync(getApplication())
        }
    }

    fun deleteMessage(message: CachedMessage) {
        task {
            val session = account.value ?: return@task
            if (message.ownerId != session.userId) return@task
            // Captured before the delete request, so the local update uses the cache state from
            // when the delete began.
            val cacheIsCurrent = cacheIsCurrent(session)
            services.api.call("DELETE", "/crews/${message.crewId}/messages/${message.id}", jwt = session)
            // Patches only this message, as deleted with an empty body; replaceLatest = false
            // leaves the rest of the window as it is.
            dao.applyChatWindow(
                ownerId = session.userId,
                crewId = message.crewId,
                messages = listOf(message.copy(body = "", isDeleted = true)),
                replaceLatest = false,
                isCurrent = cacheIsCurrent,
            )
        }
    }

    fun report(message: CachedMessage) {
        task {
            services.api.call(
                "POST",
                "/crews/${message.crewId}/messages/${message.id}/report",
                JSONObject().put("reason", "사용자가 부적절한 메시지로 신고했습니다."),
            )
            notice.value = "신고를 접수했어요."
        }
    }

    fun block(message: CachedMessage) {
        task {
            val session = account.value ?: return@task
            if (message.ownerId != session.userId) return@task
            services.api.call("PUT", "/blocks/${message.senderId}", jwt = session)
            // The block request can outlast an account switch or sign-out; stopping here keeps
            // another account's cache from being cleared.
            if (account.value != session) return@task
            val openCrew = selectedCrew.value
            cacheRevision.incrementAndGet()
            openCrew(null)
            dao.clearAllMessages(message.ownerId)
            // Reopen the crew that was open before only if the same account is still signed in; a
            // null crew stays closed.
            if (account.value == session) openCrew(openCrew)
        }
    }

}
