/*
 * Destination content for the support screen, whose back action pops the navigation back stack.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.settings.SupportScreen

internal class SupportRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // remember ties the lambda to navController so it persists across recompositions; the
        // explicit type discards popBackStack's Boolean.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        SupportScreen(onBack)
    }
}
