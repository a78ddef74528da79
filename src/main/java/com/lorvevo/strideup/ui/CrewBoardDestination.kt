/*
 * Renders the board for the crew id carried in the back stack entry and turns the board's
 * callbacks into navigation. Back pops the stack, while party, announcement and flash actions push
 * routes built by Routes.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.community.CrewBoardScreen

/**
 * Crew board destination: reads the `crewId` argument and wires party lobby,
 * announcement compose and flash detail navigation for that crew.
 */
internal class CrewBoardDestination(
    private val navController: NavHostController,
) {
    /**
     * A missing arguments bundle or crewId key becomes an empty string, so CrewBoardScreen always
     * receives a non-null id.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val crewId = entry.arguments?.getString("crewId") ?: ""
        CrewBoardScreen(
            crewId = crewId,
            onBack = { navController.popBackStack() },
            onEnterParty = { partyCrewId -> navController.navigate(Routes.lobby(partyCrewId)) },
            onPostAnnouncement = { postCrewId ->
                navController.navigate(Routes.postCompose(postCrewId))
            },
            onOpenFlashDetail = { flashId -> navController.navigate(Routes.flashDetail(flashId)) },
        )
    }
}
