/*
 * Exposes the unread count and recent notifications as DAO-backed flows, and turns user actions on
 * a notification into DAO updates. Accepting checks the type before marking the row actioned,
 * claiming an event reward also credits the reward repository, and declining deletes the row.
 */
package com.lorvevo.strideup.data.repo

import com.lorvevo.strideup.data.local.NotificationDao
import com.lorvevo.strideup.data.local.NotificationEntity
import kotlinx.coroutines.flow.Flow

class NotificationRepository(
    private val dao: NotificationDao,
    private val rewardRepository: RewardRepository,
) {
    val unreadCount: Flow<Int> = dao.observeUnreadCount()
    fun notifications(limit: Int = 100): Flow<List<NotificationEntity>> = dao.observeAll(limit)

    suspend fun markAllRead() {
        dao.markAllRead()
    }

    /**
     * Whatever rows the DAO keeps are then marked read, which zeroes the unread count.
     */
    suspend fun clearAll() {
        dao.clearExceptPendingActions()
        dao.markAllRead()
    }

    /**
     * Already actioned or non-crew rows are ignored; a blank argExtra skips the join but still
     * marks the row actioned.
     */
    suspend fun acceptCrewInvite(entity: NotificationEntity, crewRepository: CrewRepository) {
        if (entity.actioned || entity.type != "CREW_INVITE") return
        if (entity.argExtra.isNotBlank()) crewRepository.join(entity.argExtra)
        dao.markActioned(entity.id)
    }

    suspend fun decline(entity: NotificationEntity) {
        dao.delete(entity.id)
    }

    suspend fun acceptPartyInvite(entity: NotificationEntity) {
        if (entity.type == "PARTY_INVITE") {
            dao.markActioned(entity.id)
        }
    }

    /**
     * The actioned flag guards against a second credit; a zero or negative amount only marks the
     * row actioned.
     */
    suspend fun claimEventReward(entity: NotificationEntity) {
        if (entity.actioned || entity.type != "EVENT_REWARD") return
        if (entity.argAmount > 0.0) {
            rewardRepository.credit("EARN_EVENT", entity.argAmount, "이벤트 보상: ${entity.argText}")
        }
        dao.markActioned(entity.id)
    }

    suspend fun seedWelcome() {
        // Seeding happens only on an empty table, so repeat calls add nothing once any row exists.
        if (dao.count() > 0) return
        // Offsets of 40, 25 and 10 seconds before now order the seeds from oldest to newest:
        // reward, crew invite, party invite.
        val now = System.currentTimeMillis()
        dao.insert(
            NotificationEntity(
                timestamp = now - 40_000L,
                type = "EVENT_REWARD",
                argText = "Welcome Runner",
                argAmount = 30.0,
                argExtra = "welcome",
                read = false,
                actioned = false,
            ),
        )
        dao.insert(
            NotificationEntity(
                timestamp = now - 25_000L,
                type = "CREW_INVITE",
                argText = "Night Runners",
                argAmount = 0.0,
                argExtra = "night_runners",
                read = false,
                actioned = false,
            ),
        )
        dao.insert(
            NotificationEntity(
                timestamp = now - 10_000L,
                type = "PARTY_INVITE",
                argText = "Trailblazer Crew",
                argAmount = 0.0,
                argExtra = "trailblazer",
                read = false,
                actioned = false,
            ),
        )
    }
}
