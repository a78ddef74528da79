package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.community.PartyLobbyScreen

/**
 * Party lobby destination: reads the `crewId` argument, forwards it to
 * [PartyLobbyScreen] along with pop-back and "start run" navigation callbacks.
 */
internal class PartyLobbyDestination(
    private val navController: NavHostController,
) {
    /**
     * A null bundle or absent `crewId` gives an empty string, which still reaches the lobby
     * screen. Starting a run pushes "run" above the lobby.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val crewId = entry.arguments?.getString("crewId") ?: ""
        PartyLobbyScreen(
            crewId = crewId,
            onBack = { navController.popBackStack() },
            onStartRun = { navController.navigate("run") },
        )
    }
}
