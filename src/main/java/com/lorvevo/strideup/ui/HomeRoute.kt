/*
 * Builds the home screen's destination content, turning each of its five actions into a navigation
 * call on the shared controller.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.home.HomeScreen

internal class HomeRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each callback is remembered against the controller, so recomposing the home screen does
        // not hand it fresh lambdas; these four push plain string routes.
        val onRun = remember(navController) { { navController.navigate("run") } }
        val onWallet = remember(navController) { { navController.navigate("wallet") } }
        val onNotifications = remember(navController) { { navController.navigate("notifications") } }
        val onAnalytics = remember(navController) { { navController.navigate("analytics") } }
        // The items action goes through switchTab with Screen.Items instead of a direct navigate.
        val onItems =
            remember(navController) {
                { switchTab(navController, Screen.Items) }
            }
        HomeScreen(onRun, onWallet, onNotifications, onAnalytics, onItems)
    }
}
