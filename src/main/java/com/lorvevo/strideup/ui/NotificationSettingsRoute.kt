/*
 * Provides the notification settings screen as destination content; its back action removes the
 * top entry from the navigation back stack.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.settings.NotificationSettingsScreen

internal class NotificationSettingsRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Recreated only when navController changes; typed () -> Unit so the Boolean from
        // popBackStack is dropped.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        NotificationSettingsScreen(onBack)
    }
}
