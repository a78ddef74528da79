package com.lorvevo.strideup.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.lorvevo.strideup.ui.components.Eyebrow
import com.lorvevo.strideup.ui.components.GlowCard
import com.lorvevo.strideup.ui.components.HexBadge
import com.lorvevo.strideup.ui.guide.guideTarget
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.slate
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel() {
    private fun <T> kotlinx.coroutines.flow.Flow<T>.state(initial: T) = stateIn(viewModelScope, SharingStarted.Eagerly, initial)
    private val db = ServiceLocator.database
    val level = ServiceLocator.userPrefs.sneakerLevel.state(1)
    val streak = ServiceLocator.userPrefs.streak.state(0)
    val uid = ServiceLocator.userPrefs.runnerUid.state("")
    val lifetimeSteps = db.dailyStepsDao().observeStepsSince(Long.MIN_VALUE).state(0L)
    val sessions = db.walkSessionDao().observeRecent(Int.MAX_VALUE).state(emptyList())

    init {
        viewModelScope.launch { ServiceLocator.userPrefs.ensureRunnerUid() }
    }

    companion object {
        val Factory = viewModelFactory { initializer { ProfileViewModel() } }
    }
}

/** The runner's overview and a row for each page the profile leads to. */
@Composable
fun ProfileScreen(
    onOpenCareer: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenAchievements: () -> Unit,
    onOpenAnalytics: () -> Unit,
    onOpenSettingsNotif: () -> Unit,
    onOpenSettingsPrivacy: () -> Unit,
    onOpenSettingsHelp: () -> Unit,
    onOpenConnectedApps: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenItems: () -> Unit,
    viewModel: ProfileViewModel = viewModel(factory = ProfileViewModel.Factory),
) {
    val level by viewModel.level.collectAsStateWithLifecycle()
    val streak by viewModel.streak.collectAsStateWithLifecycle()
    val uid by viewModel.uid.collectAsStateWithLifecycle()
    val steps by viewModel.lifetimeSteps.collectAsStateWithLifecycle()
    val sessions by viewModel.sessions.collectAsStateWithLifecycle()
    val pills = listOf(
        SettingsPill(Icons.Filled.AccountBalanceWallet, R.string.settings_wallet, onOpenWallet),
        SettingsPill(Icons.Filled.EmojiEvents, R.string.profile_achievements, onOpenAchievements),
        SettingsPill(Icons.AutoMirrored.Filled.ShowChart, R.string.analytics_title, onOpenAnalytics),
        SettingsPill(Icons.Filled.Inventory2, R.string.profile_my_sneakers, onOpenItems),
        SettingsPill(Icons.Filled.Notifications, R.string.settings_notifications, onOpenSettingsNotif),
        SettingsPill(Icons.Filled.Lock, R.string.settings_privacy, onOpenSettingsPrivacy),
        SettingsPill(Icons.Filled.Help, R.string.settings_support, onOpenSettingsHelp),
        SettingsPill(Icons.Filled.Link, R.string.settings_connected, onOpenConnectedApps),
        SettingsPill(Icons.Filled.Language, R.string.settings_language, onOpenLanguage),
        SettingsPill(Icons.Filled.Explore, R.string.settings_guide, onOpenCareer),
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            GlowCard(Modifier.guideTarget("profile_overview"), glow = true) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    HexBadge("$level", size = 48.dp)
                    androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.profile_overview), color = snow, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Text(stringResource(R.string.profile_sneaker_level, level), color = silver, fontSize = 12.sp)
                        if (uid.isNotBlank()) Text(stringResource(R.string.profile_uid, uid.take(8)), color = slate, fontSize = 10.sp)
                    }
                }
                Row(Modifier.fillMaxWidth()) {
                    Stat(stringResource(R.string.profile_current_streak), stringResource(R.string.days_count, streak), Modifier.weight(1f))
                    Stat(stringResource(R.string.profile_lifetime_steps), "%,d".format(steps), Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth()) {
                    Stat(stringResource(R.string.profile_total_distance), "%.2f km".format(sessions.sumOf { it.distanceKm }), Modifier.weight(1f))
                    Stat(stringResource(R.string.profile_total_time), "%d min".format(sessions.sumOf { it.durationSec } / 60), Modifier.weight(1f))
                }
            }
        }
        items(pills) { pill ->
            // The guide's settings step points at the first settings row.
            val target = if (pill.label == R.string.settings_notifications) Modifier.guideTarget("profile_settings") else Modifier
            Surface(onClick = pill.onClick, target, color = Color.Transparent) {
                GlowCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(pill.icon, contentDescription = null, tint = volt, modifier = Modifier.size(20.dp))
                        Text(stringResource(pill.label), color = snow, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    androidx.compose.foundation.layout.Column(modifier) {
        Eyebrow(label)
        Text(value, color = snow, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}
