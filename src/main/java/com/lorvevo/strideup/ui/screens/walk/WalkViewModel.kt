package com.lorvevo.strideup.ui.screens.walk

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.domain.BoostType
import com.lorvevo.strideup.domain.RewardEconomy
import com.lorvevo.strideup.service.RunLap
import com.lorvevo.strideup.service.WalkSessionService
import com.lorvevo.strideup.service.WalkSessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The run screen's state: the live session from [WalkSessionService], the distance goal and today's energy. */
class WalkViewModel : ViewModel() {
    val session: StateFlow<WalkSessionState> = WalkSessionService.state
    val goalKm: StateFlow<Double> = goal.asStateFlow()
    val energy: StateFlow<Double> =
        ServiceLocator.userPrefs.energy.stateIn(viewModelScope, SharingStarted.Eagerly, RewardEconomy.maxEnergy(1))
    val maxEnergy: StateFlow<Double> = ServiceLocator.userPrefs.sneakerLevel.map { RewardEconomy.maxEnergy(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RewardEconomy.maxEnergy(1))

    /** An XP boost bought in the items tab is active. */
    val xpBoosted: StateFlow<Boolean> = ServiceLocator.itemsRepository.activeBoosts()
        .map { boosts -> boosts.any { it.type == BoostType.XP } }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val laps: StateFlow<List<RunLap>> =
        session.map { it.laps }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The course picked in the course hub; null while none is chosen. */
    val courseName: StateFlow<String?> =
        combine(ServiceLocator.userPrefs.selectedCourse, ServiceLocator.database.courseDao().observeAll()) { id, rows ->
            rows.firstOrNull { it.id == id }?.name
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun setGoalKm(km: Double) {
        goal.value = km.coerceIn(0.5, 42.2)
    }

    fun recordLap() = WalkSessionService.recordLap(WalkSessionService.distanceKm(session.value))

    fun dismissRunResult() = WalkSessionService.dismissResult()

    companion object {
        /** Kept for the whole process, so the goal outlives the screen. */
        private val goal = MutableStateFlow(5.0)

        val Factory = viewModelFactory { initializer { WalkViewModel() } }
    }
}
