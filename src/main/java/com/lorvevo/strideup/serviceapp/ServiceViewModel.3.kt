package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val services = ActivityServices
    val dao = services.store.dao()
    private val account = services.vault.session
    private val canModerate = MutableStateFlow(false)
    private val moderationReports = MutableStateFlow<List<ModerationReport>>(emptyList())

    private suspend fun refreshData() {
        val session = account.value ?: return
        // Checked after every network call so results that arrive after it turns false are
        // dropped.
        val current = cacheIsCurrent(session)
        refreshCrews(session, current)
        if (!current()) return
        val access = services.api.call("GET", "/moderation/access", token = session)
        if (!current()) return
        canModerate.value = access.getBoolean("canModerate")
        // Reports are cleared once access is lost, so they are not left visible.
        if (!canModerate.value) moderationReports.value = emptyList()
        var cursor: String? = null
        // Page through the remote runs and download any that are not cached locally yet.
        do {
            val page = services.api.call("GET", "/runs?limit=100${cursor?.let { "&cursor=$it" }.orEmpty()}", token = session)
            if (!current()) return
            val remoteRuns = page.getJSONArray("runs")
            for (index in 0 until remoteRuns.length()) {
                val run = remoteRuns.getJSONObject(index)
                // Runs already stored are never re-downloaded or updated.
                if (dao.run(run.getString("id")) == null) {
                    val detail = services.api.call("GET", "/runs/${run.getString("id")}", token = session)
                        .getJSONObject("run")
                    // A mismatched id throws and aborts the rest of the refresh, so nothing is
                    // saved under the wrong key.
                    require(detail.getString("id") == run.getString("id")) { "Run response mismatch" }
                    dao.saveDownloadedRunIfCurrent(TrackedRun(
                        id = detail.getString("id"),
                        userId = session.userId,
                        startedAt = detail.getLong("startedAt"),
                        endedAt = detail.getLong("endedAt"),
                        activeDurationMs = detail.getLong("activeSeconds") * 1_000L,
                        steps = detail.getInt("steps"),
                        distanceMeters = detail.getDouble("distanceMeters"),
                        rawSamplesJson = detail.getJSONArray("track").toString(),
                        status = "complete",
                        quality = detail.getString("quality"),
                        syncStatus = "synced",
                    ), current)
                }
            }
            // org.json returns "" for a missing key and "null" for a JSON null, so either one ends
            // paging.
            cursor = page.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
        } while (cursor != null && current())
        services.scheduleSync(getApplication())
    }

    suspend fun refreshCrewCounts() {
        val session = account.value ?: return
        try {
            refreshCrews(session)
            services.scheduleSync(getApplication())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Best effort: failures are ignored.
        }
    }

}
