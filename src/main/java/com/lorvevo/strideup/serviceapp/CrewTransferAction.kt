/*
 * Click handler that requests a transfer confirmation by storing a CrewConfirmation with action
 * "transfer", the crew id, the member id and text naming the member.
 */
package com.lorvevo.strideup.serviceapp

import androidx.compose.runtime.MutableState

internal class CrewTransferAction(
    private val c: CachedCrew,
    private val m: CrewMember,
    private val confirmation: MutableState<CrewConfirmation?>
) : () -> Unit {
     override operator fun invoke() {
        confirmation.value = CrewConfirmation(c.id, "transfer", m.id, "운영자를 변경할까요?", m.displayName + " (@" + m.handle + ")에게 운영 권한을 넘깁니다. 나는 일반 멤버가 되며 직접 되돌릴 수 없어요.")
    }
}
