/*
 * Builds the composable content for the community destination, turning each CommunityScreen
 * callback into a navigation call on the shared NavHostController. Crew and flash identifiers are
 * passed into route strings built by Routes. Notifications, ranking and crew creation use fixed
 * route strings.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.community.CommunityScreen

/**
 * Community destination: routes each community action to its screen.
 */
internal class CommunityDestination(
    private val navController: NavHostController,
) {
    /**
     * Every callback pushes a new destination without popping this one, so pressing back from any
     * of them returns to the community screen.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        CommunityScreen(
            onEnterParty = { crewId -> navController.navigate(Routes.lobby(crewId)) },
            onOpenNotifications = { navController.navigate("notifications") },
            onOpenRanking = { navController.navigate("ranking") },
            onOpenCrewBoard = { crewId ->
                navController.navigate(Routes.crewBoard(crewId))
            },
            onCreateCrew = { navController.navigate("crew/create") },
            onPostCrewAnnouncement = { crewId -> navController.navigate(Routes.postCompose(crewId)) },
            onOpenFlashDetail = { flashId -> navController.navigate(Routes.flashDetail(flashId)) },
        )
    }
}
