package com.lorvevo.strideup.serviceapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val services = ActivityServices
    private var connectionJob: Job? = null
    val recoveryCode = MutableStateFlow(services.vault.load()?.recoveryCode)

    fun authenticate(
        handle: String,
        password: String,
        displayName: String?,
        code: String?
    ) = task {
        // Account changes are refused while the recording state blocks them.
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        // Set only while the auth call runs; finally clears it even when the call or the save
        // fails.
        services.accountChangeStarting = true
        try {
            // A recovery code wins over a display name; with neither, this is a plain login.
            val path = when {
                code != null -> "/auth/recover"
                displayName != null -> "/auth/register"
                else -> "/auth/login"
            }
            val body = JSONObject()
                .put("handle", handle.trim())
                .put("password", password)
            displayName?.let { body.put("displayName", it.trim()) }
            code?.let { body.put("recoveryCode", it.trim()) }
            val response = services.api.call("POST", path, body, null) as JSONObject
            services.vault.save(response)
            // optString gives an empty string when the key is absent, which becomes null here.
            recoveryCode.value = response.optString("recoveryCode").ifEmpty { null }
            services.scheduleSync(getApplication())
            refreshData()
        } finally {
            services.accountChangeStarting = false
        }
    }

    fun logout() = task {
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        val value = account.value ?: return@task
        services.accountChangeStarting = true
        try {
            // The server logout comes first; if it throws, the connection, crew selection and
            // stored account stay as they were.
            services.api.call("POST", "/auth/logout", account = value)
            connectionJob?.cancel()
            selectedCrew.value = null
            services.vault.clear()
        } finally {
            services.accountChangeStarting = false
        }
    }

    fun deleteAccount(password: String) = task {
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        val value = account.value ?: return@task
        services.accountDeletionStarting = true
        try {
            services.deletions.request(value, password)
            notice.value = "계정과 이 기기의 기록을 삭제했어요."
        } finally {
            services.accountDeletionStarting = false
            // Runs even when the request throws, so a deletion still pending afterwards gets a
            // sync scheduled to finish it.
            if (pendingDeletion.value != null) {
                services.scheduleSync(getApplication())
            }
        }
    }

    fun resumeDeletion() = task {
        if (services.deletions.resume()) {
            notice.value = "계정과 이 기기의 기록 정리를 마쳤어요."
        }
    }

    fun retryDeletion(password: String) = task {
        if (recording.value.blocksAccountChange) {
            throw IllegalStateException("러닝 준비가 끝난 뒤 기록을 먼저 저장해 주세요.")
        }
        services.accountDeletionStarting = true
        try {
            services.deletions.retry(password)
        } finally {
            services.accountDeletionStarting = false
        }
        // Reached only when retry returns without throwing.
        notice.value = "계정과 이 기기의 기록 정리를 마쳤어요."
    }

    fun refresh() = task {
        refreshData()
    }
}
