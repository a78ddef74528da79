/*
 * Renders a card where the signed-in account turns crew message push notifications on or off. It
 * reads consent state and an error message from CrewPush flows. Consent counts as on only when the
 * stored consent belongs to this account's userId. Each time the screen resumes, it re-reads the
 * OS notification permission and calls CrewPush.refresh. On Android 13 and later, turning alerts
 * on without permission first launches the POST_NOTIFICATIONS request, parking the account in
 * pendingAccount until the result arrives.
 */
package com.lorvevo.strideup.serviceapp

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.silver

@Composable
internal fun PushSettings(account: AccountSession, busy: Boolean) {
    val context = LocalContext.current
    val state by CrewPush.coordinator.snapshot.collectAsStateWithLifecycle()
    val message by CrewPush.issue.collectAsStateWithLifecycle()
    // Cached in Compose state, so it only changes on resume or after a permission result, not the
    // moment the user edits system settings.
    var allowed by remember { mutableStateOf(CrewPush.permitted(context)) }
    var pendingAccount by remember { mutableStateOf<AccountSession?>(null) }
    val lifecycle = LocalLifecycleOwner.current
    // repeatOnLifecycle reruns the block on every entry into RESUMED, so coming back from the
    // settings screen picks up a changed permission.
    LaunchedEffect(lifecycle) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            allowed = CrewPush.permitted(context)
            CrewPush.refresh()
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        allowed = CrewPush.permitted(context)
        // The parked account is cleared before acting so a later result cannot reuse it; if it was
        // null, a grant changes nothing, and a denial only sets a message.
        val selected = pendingAccount
        pendingAccount = null
        when {
            granted && selected != null -> CrewPush.setConsent(true, selected)
            !granted -> CrewPush.issue.value = "알림 없이도 계속 사용할 수 있어요. 나중에 휴대폰 설정에서 허용할 수 있어요."
        }
    }
    // For example, consent true but consentOwner is another userId gives false here, so this
    // account sees the allow button.
    val enabled = state?.consent == true && state?.consentOwner == account.userId
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(24.dp),
        carbon,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("크루 메시지 알림", style = MaterialTheme.typography.titleMedium)
            Text(
                "허용하면 앱을 열지 않아도 새 메시지를 알려드려요. 알림에는 메시지 본문과 위치를 표시하지 않아요.",
                color = silver,
            )
            // The first matching case wins: with everything configured, enabled and allowed, a
            // non-null pending still shows the syncing text even if acknowledged is enabled.
            Text(
                when {
                    !CrewPush.configured -> "알림 서비스 연결을 준비 중이에요."
                    !enabled -> "이 계정의 크루 알림이 꺼져 있어요."
                    !allowed -> "휴대폰 설정에서 알림을 허용해 주세요."
                    state?.pending != null -> "알림 설정을 서버에 반영 중이에요."
                    state?.acknowledged?.enabled == true -> "크루 알림이 켜져 있어요."
                    else -> "알림 수신을 등록 중이에요."
                },
            )
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // allowed is not a key, but the lambda reads it through the delegated state at call
            // time, so it sees the current value.
            val changeConsent = remember(enabled, account, permission) {
                {
                    if (enabled) {
                        CrewPush.setConsent(false, account)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !allowed) {
                        pendingAccount = account
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        CrewPush.setConsent(true, account)
                    }
                }
            }
            // Turning alerts off stays possible when CrewPush is not configured; turning them on
            // needs it configured.
            Button(changeConsent, enabled = !busy && (enabled || CrewPush.configured)) {
                Text(if (enabled) "크루 알림 끄기" else "크루 알림 허용")
            }
            if (CrewPush.configured) Row(verticalAlignment = Alignment.Top) {
                // Opens the system settings page for this app's CrewPush.CHANNEL notification
                // channel.
                val open = remember(context) {
                    {
                        context.startActivity(
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, CrewPush.CHANNEL),
                        )
                    }
                }
                TextButton(open) { Text("알림 설정") }
                TextButton(CrewPush::refresh, enabled = !busy) { Text("다시 확인") }
            }
        }
    }
}
