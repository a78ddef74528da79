package com.lorvevo.strideup.serviceapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.lorvevo.strideup.ui.theme.silver

/**
 * Draws one member row. Index must be a valid position in members.
 */
@Composable
private fun LazyItemScope.crewMemberItem(
    index: Int,
    members: List<CrewMember>,
    crew: CachedCrew,
    account: State<AccountSession?>,
    confirmation: MutableState<CrewConfirmation?>,
    busy: State<Boolean>,
) {
    val member = members[index]
    Column {
        val displayName = member.displayName
        val id = member.id
        val session = account.value
        // Adds "(나)" to the signed-in user's own row. With no session, userId is null.
        Text(displayName + if (id == session?.userId) " (나)" else "", fontWeight = FontWeight.Bold)
        Text("@${member.handle} · ${if (member.role == "owner") "운영자" else "멤버"}", color = silver)

        // Role and removal buttons appear only when crew.role is "owner" for the current user.
        if (crew.role == "owner") {
            val id1 = member.id
            val session1 = account.value
            // The user's own row never gets these buttons, so an owner cannot demote or remove
            // themselves from this list.
            if (id1 != session1?.userId) {
                // remember(crew, member) rebuilds the lambda when either changes, so the action
                // always matches the member's current role.
                TextButton(
                    onClick =
                        remember(crew, member) {
                            {
                                // Existing owners get "demote" and everyone else gets "promote".
                                // The last-owner rule is only stated in the message text and is
                                // not checked here.
                                confirmation.value =
                                    CrewConfirmation(
                                        crewId = crew.id,
                                        action = if (member.role == "owner") "demote" else "promote",
                                        targetUserId = member.id,
                                        title =
                                            if (member.role ==
                                                "owner"
                                            ) {
                                                "운영 권한을 회수할까요?"
                                            } else {
                                                "공동 운영자로 지정할까요?"
                                            },
                                        message =
                                            if (member.role == "owner") {
                                                "${member.displayName}은(는) 멤버로 돌아갑니다. 마지막 운영자는 유지할 수 없어요."
                                            } else {
                                                "${member.displayName}이(가) 멤버 초대와 역할 변경, 공지 관리를 할 수 있어요."
                                            },
                                    )
                            }
                        },
                    enabled = !busy.value,
                ) { Text(if (member.role == "owner") "운영 권한 회수" else "공동 운영자 지정") }
                // Removal is offered to other owners as well as to plain members.
                TextButton(
                    onClick =
                        remember(crew, member) {
                            {
                                confirmation.value =
                                    CrewConfirmation(
                                        crewId = crew.id,
                                        action = "remove",
                                        targetUserId = member.id,
                                        title = "멤버를 제외할까요?",
                                        message =
                                            "${member.displayName}은(는) 이 크루에 다시 참여하려면 새 초대 코드가 필요해요.",
                                    )
                            }
                        },
                    enabled = !busy.value,
                ) { Text("멤버 제외") }
            }
        }
    }
}
