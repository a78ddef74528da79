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
internal fun LazyItemScope.crewMemberItem(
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
            // The user's own row never gets these buttons, so an owner cannot hand over to or remove
            // themselves from this list.
            if (id != session?.userId) {
                // The owner hands the crew over or removes a member; both are confirmed first.
                TextButton(
                    onClick = remember(crew, member) { CrewTransferAction(crew, member, confirmation) },
                    enabled = !busy.value,
                ) { Text("운영자 넘기기") }
                TextButton(
                    onClick = remember(crew, member) { CrewRemoveAction(crew, member, confirmation) },
                    enabled = !busy.value,
                ) { Text("멤버 내보내기") }
            }
        }
    }
}
