/*
 * Shows the notification list and handles the actions it offers. NotificationsViewModel shares the
 * repository's notifications flow eagerly and forwards each button to a repository call in its own
 * coroutine. NotificationsScreen collects that list, renders each entry's text by its type string
 * through notificationText, and shows accept, claim or decline buttons only while an invite or
 * event reward is not yet actioned. Accepting a party invite then passes the entry's argExtra to
 * the screen's onOpenCrew callback.
 */
package com.lorvevo.strideup.ui.screens.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.R
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.data.local.NotificationEntity
import com.lorvevo.strideup.ui.components.SubPageHeader
import com.lorvevo.strideup.ui.components.GhostButton
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes its repository from ServiceLocator rather than through the constructor, so the factory
 * needs no arguments.
 */
class NotificationsViewModel : ViewModel() {
    private val repository = ServiceLocator.notificationRepository
    /**
     * Holds an empty list until the first emission, and the screen shows its empty card meanwhile.
     */
    val items = repository.notifications().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Each action launches its own coroutine and returns that Job; the screen ignores it.
     */
    fun markAllRead() = viewModelScope.launch { repository.markAllRead() }
    fun clearAll() = viewModelScope.launch { repository.clearAll() }
    fun decline(e: NotificationEntity) = viewModelScope.launch { repository.decline(e) }
    fun claim(e: NotificationEntity) = viewModelScope.launch { repository.claimEventReward(e) }

    /**
     * Hands the crew repository to the notification repository along with the entry.
     */
    fun acceptCrewInvite(e: NotificationEntity) =
        viewModelScope.launch { repository.acceptCrewInvite(e, ServiceLocator.crewRepository) }

    fun acceptPartyInvite(e: NotificationEntity, open: (String) -> Unit) = viewModelScope.launch {
        // open runs only after acceptPartyInvite returns; if that call throws, no navigation
        // happens.
        repository.acceptPartyInvite(e)
        // argExtra is the value handed to the screen's onOpenCrew.
        open(e.argExtra)
    }

    companion object {
        val Factory = viewModelFactory { initializer { NotificationsViewModel() } }
    }
}

/** Each type's text. */
@Composable
private fun notificationText(e: NotificationEntity): String {
    // Formats argAmount with grouping and no decimals in the default locale: 12345.6 becomes
    // "12,346" in an English locale.
    val amount = "%,.0f".format(e.argAmount)
    // Only some types use amount. An unknown type falls back to the raw argText.
    return when (e.type) {
        "EVENT_REWARD" -> stringResource(R.string.notif_event_reward, e.argText, amount)
        "CREW_INVITE" -> stringResource(R.string.notif_crew_invite, e.argText)
        "PARTY_INVITE" -> stringResource(R.string.notif_party_invite, e.argText)
        "CREW_JOINED" -> stringResource(R.string.notif_crew_joined, e.argText)
        "GOAL_REACHED" -> stringResource(R.string.notif_goal_reached)
        "REWARD_EARNED" -> stringResource(R.string.notif_reward_earned, amount)
        "SNEAKER_MINTED" -> stringResource(R.string.notif_sneaker_minted, e.argText)
        "SNEAKER_UPGRADED" -> stringResource(R.string.notif_sneaker_upgraded, e.argText)
        "BOOST_ACTIVATED" -> stringResource(R.string.notif_boost_activated, e.argText)
        "COMMENT_REPLY" -> stringResource(R.string.notif_comment_reply, e.argText)
        "COURSE_COMPLETE" -> stringResource(R.string.notif_course_complete, e.argText)
        "PARTY_FINISHED" -> stringResource(R.string.notif_party_finished, e.argText, amount)
        "PARTY_MEMBER_LEFT" -> stringResource(R.string.notif_party_member_left, e.argText)
        else -> e.argText
    }
}

/** The notifications, newest first, with the answers each type takes. */
@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onOpenCrew: (String) -> Unit,
    model: NotificationsViewModel = viewModel(factory = NotificationsViewModel.Factory),
) {
    // Collection pauses while the screen's lifecycle is below started.
    val items by model.items.collectAsStateWithLifecycle()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SubPageHeader(stringResource(R.string.notif_title), onBack)
        }
        // The mark-read and clear buttons stay visible even when the list is empty.
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { model.markAllRead() }) { Text(stringResource(R.string.notif_mark_read), color = volt) }
                TextButton(onClick = { model.clearAll() }) { Text(stringResource(R.string.notif_done), color = silver) }
            }
        }
        // Adds the empty-state card only for an empty list; the header and buttons above it
        // remain.
        if (items.isEmpty()) {
            item {
                GlowCard {
                    Text(stringResource(R.string.notif_empty_title), color = snow, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.notif_empty_body), color = slate, fontSize = 12.sp)
                }
            }
        }
        // Keying rows by id keeps each row's identity when entries are added or removed.
        items(items, key = { it.id }) { e ->
            GlowCard(highlighted = !e.read) {
                Text(notificationText(e), color = if (e.read) silver else snow, fontSize = 14.sp)
                // Only these three types take an answer, and only until actioned is set.
                val pending = !e.actioned && e.type in setOf("CREW_INVITE", "PARTY_INVITE", "EVENT_REWARD")
                if (pending) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Given the pending check, the else branch is only reached by PARTY_INVITE.
                    when (e.type) {
                        "EVENT_REWARD" -> VoltButton(stringResource(R.string.notif_claim), { model.claim(e) }, Modifier.weight(1f))
                        "CREW_INVITE" -> VoltButton(stringResource(R.string.notif_accept), { model.acceptCrewInvite(e) }, Modifier.weight(1f))
                        else -> VoltButton(stringResource(R.string.notif_accept), { model.acceptPartyInvite(e, onOpenCrew) }, Modifier.weight(1f))
                    }
                    // An event reward can only be claimed, so it gets no decline button.
                    if (e.type != "EVENT_REWARD") {
                        GhostButton(stringResource(R.string.notif_decline), { model.decline(e) }, Modifier.weight(1f))
                    }
                } else if (e.actioned && e.type == "EVENT_REWARD") {
                    // Once an event reward is actioned, a claimed label replaces its buttons.
                    Text(stringResource(R.string.notif_event_claimed), color = volt, fontSize = 12.sp)
                }
            }
        }
    }
}
