/*
 * Shows the crew-level action below a divider. An owner gets a delete-crew button, and anyone else
 * gets a leave button. Neither button acts at once: each only stores a CrewConfirmation, naming
 * the crew and the action, in the shared confirmation state. Both buttons are disabled while busy
 * is true.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorvevo.strideup.ui.theme.silver

@Composable
internal fun LazyItemScope.crewActionsItem(
    crew: CachedCrew,
    confirmation: MutableState<CrewConfirmation?>,
    busy: State<Boolean>,
) {
    HorizontalDivider()
    // Owners cannot leave, so they are told to hand over the role first and are offered deletion
    // instead.
    if (crew.role == "owner") {
        Text("탈퇴하려면 다른 멤버에게 운영 권한을 먼저 넘겨 주세요.", color = silver)
        // remember(crew) keeps the same click lambda across recompositions until the crew object
        // changes.
        TextButton(
            onClick = remember(crew) {
                {
                    confirmation.value =
                        CrewConfirmation(
                            crewId = crew.id,
                            action = "delete",
                            userId = null,
                            title = "크루를 영구 삭제할까요?",
                            explanation =
                                "‘${crew.name}’의 전체 멤버 참여와 서버 대화가 삭제됩니다. 모든 멤버에게 적용되며 되돌릴 수 없어요. " +
                                    "개인 러닝 기록은 유지됩니다.",
                        )
                }
            },
            enabled = !busy.value,
        ) { Text("크루 삭제") }
    } else {
        // Any role other than exactly "owner", including an unexpected value, gets the leave
        // button.
        TextButton(
            onClick = remember(crew) {
                {
                    confirmation.value =
                        CrewConfirmation(
                            crewId = crew.id,
                            action = "leave",
                            userId = null,
                            title = "크루에서 탈퇴할까요?",
                            explanation =
                                "‘${crew.name}’의 대화에 더 이상 접근할 수 없어요. " +
                                    "이미 보낸 메시지는 남습니다. 다시 참여하려면 새 초대 코드가 필요해요.",
                        )
                }
            },
            enabled = !busy.value,
        ) { Text("크루 탈퇴") }
    }
}
