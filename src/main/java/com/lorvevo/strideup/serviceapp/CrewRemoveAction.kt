/*
 * Click handler that requests a removal confirmation by storing a CrewConfirmation with action
 * "remove", the crew id, the member id and dialog text built from the member's name and handle.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.runtime.MutableState

internal class CrewRemoveAction(
    private val c: CachedCrew,
    private val m: CrewMember,
    private val confirmation: MutableState<CrewConfirmation?>
) : () -> Unit {
     override operator fun invoke() {
        confirmation.value = CrewConfirmation(c.id, "remove", m.id, "멤버를 내보낼까요?", m.displayName + " (@" + m.handle + ")는 이 크루의 대화를 볼 수 없게 됩니다. 기존 초대 코드도 만료돼요. 보낸 메시지는 남습니다.")
    }
}
