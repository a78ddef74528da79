/*
 * Hosts the events screen as a navigation destination, turning its single callback into navigation
 * to the notifications route.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvevo.strideup.ui.screens.events.EventsScreen

class EventsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A plain navigate pushes a new entry on top, so back returns here.
        EventsScreen({ navController.navigate("notifications") })
    }
}
