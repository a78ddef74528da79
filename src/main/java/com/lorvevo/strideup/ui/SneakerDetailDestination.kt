package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.items.SneakerDetailScreen

/**
 * Sneaker detail destination: reads the `id` argument and passes a popBackStack
 * callback through to [SneakerDetailScreen].
 */
internal class SneakerDetailDestination(
    private val navController: NavHostController,
) {
    /**
     * Both a null bundle and an absent `id` key give 0L, so the screen always gets a Long. A
     * stored id of zero looks the same.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val itemId = entry.arguments?.getLong("id") ?: 0L
        SneakerDetailScreen(
            itemId = itemId,
            onBack = { navController.popBackStack() },
        )
    }
}
