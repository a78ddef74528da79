/*
 * Destination content for the connected-accounts settings screen; going back pops the current
 * entry off the navigation back stack.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.settings.ConnectedAccountsScreen

internal class ConnectedAccountsRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The same lambda instance survives recomposition until the controller changes, and the
        // Unit type ignores whether the pop succeeded.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ConnectedAccountsScreen(onBack)
    }
}
