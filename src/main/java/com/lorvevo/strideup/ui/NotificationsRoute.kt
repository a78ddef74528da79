/*
 * Renders the notifications screen as a navigation destination, wiring its callbacks to the
 * NavHostController held by the route.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.notifications.NotificationsScreen

class NotificationsRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops the current entry, while opening a crew pushes the lobby route built from that
        // crew's id on top of it.
        NotificationsScreen(
            onBack = { navController.popBackStack() },
            onOpenCrew = { id -> navController.navigate(Routes.lobby(id)) },
        )
    }
}
