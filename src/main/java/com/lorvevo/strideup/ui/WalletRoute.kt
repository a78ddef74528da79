/*
 * Renders the wallet screen as a navigation destination, using the held NavHostController for its
 * one callback.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.rewards.WalletScreen

class WalletRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops this entry, returning to whichever screen pushed the wallet.
        WalletScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
