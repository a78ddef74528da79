package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val services = ActivityServices
    val account = services.vault.session
    val canModerate = MutableStateFlow(false)
    val moderationReports = MutableStateFlow<List<ModerationReport>>(emptyList())
    private val moreReports = MutableStateFlow(false)
    val moderationState = MutableStateFlow("open")
    private var reportCursor: JSONObject? = null

    private suspend fun fetchReports(a: AccountSession, state: String, append: Boolean = false) {
        try {
            // The cursor is only used when appending. A plain refresh always starts from the first
            // page.
            val cursor = reportCursor?.takeIf { append }
            val after = cursor?.let {
                "&beforeAt=${it.getLong("beforeAt")}&beforeId=${it.getString("beforeId")}"
            }.orEmpty()
            val body = services.api.call("GET", "/moderation/reports?state=$state&limit=30$after", session = a)
            val rows = body.getJSONArray("reports")
            val incoming = (0 until rows.length()).map { index ->
                val report = rows.getJSONObject(index)
                val message = report.getJSONObject("message")
                ModerationReport(
                    report.getString("id"),
                    report.getString("reason"),
                    report.getLong("createdAt"),
                    report.getJSONObject("crew").getString("name"),
                    message.getString("body"),
                    message.optJSONObject("sender")?.getString("displayName") ?: "탈퇴한 사용자",
                    !message.isNull("deletedAt"),
                    !report.isNull("resolvedAt"),
                    report.optJSONObject("resolution")?.getString("decision").orEmpty()
                )
            }
            // If the session changed while the request ran, the result is dropped so one account's
            // reports never land in another's list.
            if (account.value != a) return
            // The filter is recorded only after a successful fetch, so a failed switch keeps the
            // previous state.
            moderationState.value = state
            // distinctBy keeps the first copy, so rows already shown win over overlapping rows
            // from the next page.
            moderationReports.value = (
                if (append) moderationReports.value + incoming else incoming
                ).distinctBy { it.id }
            // A missing nextCursor ends paging, and loadMoreReports then does nothing.
            reportCursor = body.optJSONObject("nextCursor")
            moreReports.value = reportCursor != null
        } catch (failure: ServiceFailure) {
            // Losing access clears every moderation list and the cursor. The failure is still
            // rethrown to the caller.
            if (failure.status == 401 || failure.status == 403) {
                canModerate.value = false
                moderationReports.value = emptyList()
                moreReports.value = false
                reportCursor = null
            }
            throw failure
        }
    }

    fun refreshReports(state: String = moderationState.value) = task {
        fetchReports(account.value ?: return@task, state)
    }

    fun loadMoreReports() = task {
        val a = account.value ?: return@task
        if (reportCursor != null) fetchReports(a, moderationState.value, true)
    }

    fun resolveReport(
        reportId: String,
        clientId: String,
        decision: String,
        reason: String,
        password: String,
        onDone: () -> Unit
    ) = task {
        val a = account.value ?: return@task
        try {
            services.api.call(
                "POST",
                "/moderation/reports/$reportId/resolve",
                JSONObject()
                    .put("clientId", clientId)
                    .put("decision", decision)
                    .put("reason", reason)
                    .put("password", password),
                a
            )
        } catch (failure: ServiceFailure) {
            // The same reset applies here, though the cursor is left as is.
            if (failure.code == "MODERATOR_REQUIRED") {
                canModerate.value = false
                moderationReports.value = emptyList()
            }
            throw failure
        }
        if (account.value != a) return@task
        onDone()
        notice.value = "신고 처리를 기록했어요."
        // This reloads from the first page, replacing the list rather than appending.
        fetchReports(a, moderationState.value)
    }

    fun unblock(userId: String) = task {
        val a = account.value ?: return@task
        services.api.call("DELETE", "/blocks/$userId", session = a)
        if (account.value != a) return@task
        fetchBlocks(a)
        notice.value = "차단을 해제했어요. 이 사용자의 메시지가 다시 표시됩니다."
    }
}
