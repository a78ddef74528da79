/*
 * Supplies the ranking screen's content and ties its back action to the shared NavHostController.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.community.RankingScreen

/**
 * Ranking destination: back press pops back to the previous screen.
 */
internal class RankingDestination(
    private val navController: NavHostController,
) {
    /**
     * Back pops the ranking entry and returns to the screen that navigated here, such as the
     * community screen through its fixed ranking route.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RankingScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
