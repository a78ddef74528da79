/*
 * Draws the full-screen startup page from a StartupState. A Failed state shows a stage-specific
 * heading and explanation, a retry button, a button that opens the phone's storage settings, and a
 * warning not to uninstall the app or clear its data. Every other state shows a spinner with a
 * stage-specific progress message. The page keeps no startup state of its own: the caller owns the
 * StartupState and decides what onRetry does.
 */
package com.lorvevo.strideup.serviceapp

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.volt

@Composable
fun StartupPage(
    state: StartupState,
    onRetry: () -> Unit,
) {
    // The context is captured here so the settings lambda below can start an activity. It is also
    // the remember key, so a new context rebuilds that lambda.
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = night,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // safeDrawingPadding comes before verticalScroll so the content stays clear of the system
        // bars. The scroll lets the long failure text still be reached on small screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "StepUp",
                color = volt,
                style = MaterialTheme.typography.headlineMedium,
            )

            Spacer(Modifier.height(24.dp))
            if (state is StartupState.Failed) {
                // Only SESSION and DELETION have their own heading. RECORDS and RECOVERY both fall
                // into else and show the records-vault message.
                Text(
                    text = when (state.stage) {
                        StartupStage.SESSION -> "로그인 정보를 안전하게 읽지 못했어요"
                        StartupStage.DELETION -> "이전 계정 삭제 요청을 확인할 수 없어요"
                        else -> "기록 보관함을 열 수 없어요"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(12.dp))
                // The explanation uses the same stage mapping as the heading, so it always matches
                // it.
                Text(
                    text = when (state.stage) {
                        StartupStage.SESSION -> "휴대폰 잠금을 해제한 뒤 다시 시도해 주세요. 보안 저장 정보가 손상됐을 수도 있어요. 임의로 로그아웃하거나 기록을 지우지 않았어요."
                        StartupStage.DELETION -> "이전 삭제 요청을 확인하기 전에는 로그인·러닝·동기화를 시작하지 않아요. 저장된 기록과 삭제 확인 정보는 초기화하지 않았어요."
                        else -> "저장 공간과 휴대폰 잠금 상태를 확인한 뒤 다시 시도해 주세요. 기존 기록을 초기화하지 않았어요."
                    },
                    color = silver,
                )
                Spacer(Modifier.height(24.dp))
                // The button only calls onRetry. Any state change has to come back through a new
                // state value from the caller.
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                    Text("다시 시도")
                }
                // Failures to open the storage settings are ignored.
                val openSettings = remember(context) {
                    {
                        // For example, if no activity handles the storage settings action, the
                        // thrown exception is caught here and the tap does nothing.
                        runCatching {
                            context.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                        }
                        // The explicit Unit makes the lambda's type () -> Unit instead of
                        // returning a Result, so it fits TextButton's onClick.
                        Unit
                    }
                }
                TextButton(
                    onClick = openSettings,
                ) {
                    Text("휴대폰 설정 열기")
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "앱 삭제나 저장 데이터 초기화는 하지 마세요. 기기에만 남은 기록은 사라질 수 있어요.",
                    color = silver,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Every state other than Failed reaches this branch, including Idle and Ready, so
                // they also show the spinner.
                CircularProgressIndicator(color = volt)
                Spacer(Modifier.height(20.dp))
                // The stage is null for Idle and Ready. Those states, like Opening(RECORDS), fall
                // to else and show the records-vault message.
                val stage = (state as? StartupState.Opening)?.stage
                Text(
                    text = when (stage) {
                        StartupStage.SESSION -> "로그인 정보를 확인하고 있어요…"
                        StartupStage.DELETION -> "이전 계정 삭제 요청을 확인하고 있어요…"
                        StartupStage.RECOVERY -> "중단된 기록을 확인하고 있어요…"
                        else -> "기록 보관함을 열고 있어요…"
                    },
                    color = silver,
                )
            }
        }
    }
}
