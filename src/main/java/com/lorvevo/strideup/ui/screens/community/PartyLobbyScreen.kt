/*
 * Takes a crew party from lobby to result through one PartyState flow, which PartyLobbyViewModel
 * updates and the screen collects and redraws. enter loads the crew, puts the user first in the
 * member list and makes up to three roster mates ready one after another. startParty then switches
 * the phase to RUNNING and starts two coroutines. The first mirrors the walk session into the
 * user's distance and finishes the party when that session ends with a reward. The second advances
 * the mates' distances every second. Each coroutine is recorded so leaveLobby can cancel them all
 * and reset the state.
 */
package com.lorvevo.strideup.ui.screens.community

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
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
import com.lorvevo.strideup.data.repo.CrewRepository
import com.lorvevo.strideup.data.repo.PartyMember
import com.lorvevo.strideup.data.repo.PartyPhase
import com.lorvevo.strideup.data.repo.PartyState
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.service.WalkSessionService
import com.lorvevo.strideup.ui.components.VoltButton
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A crew's party lobby. The game has no server, so the crewmates in the lobby are simulated here: up to three of the
 * crew's roster join, each getting ready a moment later and running at their own pace once the party runs. The user's
 * part is the real run ([WalkSessionService]); when it ends, its reward is the party's result.
 */
class PartyLobbyViewModel(private val crews: CrewRepository, private val me: String) : ViewModel() {
    private val state = MutableStateFlow(PartyState())
    val party: StateFlow<PartyState> = state.asStateFlow()
    private var crewId: String? = null
    /**
     * Every launched coroutine is kept here so leaveLobby can cancel them together.
     */
    private val jobs = mutableListOf<Job>()

    fun enter(crewId: String) {
        // Calling again with the crew already entered does nothing, so a rerun of the screen's
        // effect does not restart the lobby; leaveLobby clears crewId so the same crew can be
        // entered again.
        if (this.crewId == crewId) return
        this.crewId = crewId
        jobs += viewModelScope.launch {
            // Waits for the first non-empty crew list and looks the id up in it; an unknown id
            // ends the coroutine and leaves the default state.
            val crew = crews.crews.first { it.isNotEmpty() }.firstOrNull { it.id == crewId } ?: return@launch
            // Only the first three roster names become mates, with ids m0, m1 and m2 and levels 4
            // + 5 × i, that is 4, 9 and 14; all start not ready at zero metres.
            val mates = crew.roster.take(3).mapIndexed { i, name ->
                PartyMember("m$i", name, "${crew.id}-$i", 4 + 5 * i, ready = false, isMe = false, distanceM = 0)
            }
            // The user's level is the first sneaker level read from preferences.
            val level = ServiceLocator.userPrefs.sneakerLevel.first()
            state.value = PartyState(PartyPhase.LOBBY, crew.name, listOf(PartyMember("me", me, "me", level, false, true, 0)) + mates)
            // The delays run one after another (1200, 1900 and 2600 ms), so mates turn ready about
            // 1.2 s, 3.1 s and 5.7 s after the lobby appears. Each update matches by id, so a
            // ready change the user makes in the meantime is kept.
            mates.forEachIndexed { i, mate ->
                delay(1_200L + 700L * i)
                state.update { s -> s.copy(members = s.members.map { if (it.id == mate.id) it.copy(ready = true) else it }) }
            }
        }
    }

    /**
     * Changes only the user's entry; mates become ready only through the timed updates in enter.
     */
    fun setReady(ready: Boolean) = state.update { s ->
        s.copy(members = s.members.map { if (it.isMe) it.copy(ready = ready) else it })
    }

    /** Everyone is ready: the party runs, and the user's next run counts as the party's. */
    fun startParty() {
        // Returns unless everyone is ready and the phase is still LOBBY, so a second tap cannot
        // start a second pair of coroutines.
        if (!state.value.allReady || state.value.phase != PartyPhase.LOBBY) return
        state.update { it.copy(phase = PartyPhase.RUNNING) }
        jobs += viewModelScope.launch {
            // Set only after an active session has been seen, so a reward left over from an
            // earlier session does not finish the party at once.
            var ran = false
            WalkSessionService.state.collect { run ->
                if (run.isActive) {
                    ran = true
                    // Pushes the party's size to the session whenever the two differ.
                    if (run.partySize != state.value.partySize) WalkSessionService.setPartySize(state.value.partySize)
                    // Converts kilometres to whole metres by truncation, so 1.2345 km gives 1234.
                    val mine = (WalkSessionService.distanceKm(run) * 1000).toInt()
                    state.update { s -> s.copy(members = s.members.map { if (it.isMe) it.copy(distanceM = mine) else it }) }
                } else if (ran && run.lastRewardPoints != null && state.value.phase == PartyPhase.RUNNING) {
                    state.update {
                        it.copy(phase = PartyPhase.FINISHED, resultPoints = run.lastRewardPoints, resultSteps = run.lastSessionSteps)
                    }
                }
            }
        }
        jobs += viewModelScope.launch {
            // Stops once the phase leaves RUNNING; while no session is active, or while it is
            // paused, the mates do not move.
            while (isActive && state.value.phase == PartyPhase.RUNNING) {
                delay(1_000)
                val run = WalkSessionService.state.value
                if (!run.isActive || run.isPaused) continue
                // Each mate gains 2 + level % 3 metres per tick, so levels 4, 9 and 14 advance 3,
                // 2 and 4 m per second.
                state.update { s ->
                    s.copy(members = s.members.map { if (it.isMe) it else it.copy(distanceM = it.distanceM + 2 + it.level % 3) })
                }
            }
        }
    }

    /**
     * Cancels and forgets every coroutine, forgets the crew and restores the default state, which
     * the screen then shows.
     */
    fun leaveLobby() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        crewId = null
        state.value = PartyState()
    }

    fun dismissResult() = leaveLobby()

    companion object {
        val factory = viewModelFactory {
            initializer {
                // The user's display name is the localized "you" string, read once when the model
                // is created.
                PartyLobbyViewModel(ServiceLocator.crewRepository, ServiceLocator.appContext.getString(R.string.crew_you))
            }
        }
    }
}

@Composable
fun PartyLobbyScreen(
    crewId: String,
    onBack: () -> Unit,
    onStartRun: () -> Unit,
    viewModel: PartyLobbyViewModel = viewModel(factory = PartyLobbyViewModel.factory),
) {
    // Keyed on crewId; enter itself ignores a repeat of the crew already entered.
    LaunchedEffect(crewId) { viewModel.enter(crewId) }
    val party = viewModel.party.collectAsStateWithLifecycle()
    // The boost shown is derived from the party size in the current state.
    val boostPercent = RewardEconomy.partyBonusPercent(party.value.partySize)
    val members = party.value.members
    LazyColumn(
        Modifier.fillMaxSize().background(night),
        contentPadding = PaddingValues(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 26.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        item { LobbyHeaderItem(viewModel, onBack, party)(this) }
        if (party.value.phase == PartyPhase.LOBBY) {
            item { LobbyReadyCardItem(party)(this) }
            // Keyed by member id so that rows keep their identity when a member's ready flag
            // changes.
            items(members.size, key = { members[it].id }) { MemberRow(members[it]) }
        }
        item { with(PartyLobbyItem(party, viewModel, onBack, boostPercent)) { invoke() } }
        if (party.value.phase == PartyPhase.RUNNING) {
            // The start button shows only while RUNNING; the party follows the run through the
            // session state, not through this callback.
            item { VoltButton(stringResource(R.string.crew_go), onStartRun, Modifier.fillMaxWidth()) }
        }
    }
}

@Composable
private fun MemberRow(member: PartyMember) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                if (member.isMe) stringResource(R.string.crew_you) else member.name,
                color = if (member.isMe) volt else snow, fontSize = 14.sp,
            )
            Text(
                stringResource(R.string.level_chip, member.level),
                color = slate, fontSize = 11.sp,
            )
        }
        Text(
            stringResource(if (member.ready) R.string.crew_state_ready else R.string.crew_state_waiting),
            color = if (member.ready) volt else silver, fontSize = 12.sp,
        )
    }
}

/** The party on the run: each runner's distance so far. */
@Composable
internal fun RunningLobbyCard(party: State<PartyState>) {
    Text(stringResource(R.string.crew_running_together), color = volt, fontSize = 15.sp)
    // Leader first. The sort is stable, so runners on the same distance keep member-list order,
    // which puts the user first among them at the start.
    party.value.members.sortedByDescending { it.distanceM }.forEach { member ->
        Row(Modifier.fillMaxWidth()) {
            Text(if (member.isMe) stringResource(R.string.crew_you) else member.name, Modifier.weight(1f), color = snow, fontSize = 13.sp)
            // Converts metres to kilometres with two decimals, so 1234 gives "1.23 km".
            Text("%.2f km".format(member.distanceM / 1000.0), color = silver, fontSize = 13.sp)
        }
    }
}
