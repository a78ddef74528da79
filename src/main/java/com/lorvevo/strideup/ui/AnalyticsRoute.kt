/*
 * Supplies navigation-destination content that shows the analytics screen, wiring its back action
 * to a back-stack pop.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.profile.AnalyticsScreen

internal class AnalyticsRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // remember keeps one lambda per controller across recompositions; declaring it () -> Unit
        // drops the Boolean popBackStack returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AnalyticsScreen(onBack)
    }
}
