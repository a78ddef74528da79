/*
 * Resets the model's open crew, invite, unread and moderation state each time upstream emits; the
 * emitted value, even null, is not read.
 */
package com.lorvevo.strideup.serviceapp

import kotlinx.coroutines.flow.FlowCollector

private class ModerationResetCollector(
    private val model: ServiceViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        model.openCrew(null)
        model.blockedUsers.value = emptyList()
        model.inviteCode.value = null
        model.unreadCounts.value = emptyMap()
        model.canModerate.value = false
        model.moderationReports.value = emptyList()
        model.reportCursor = null
    }
}
