/*
 * Hosts the run screen with two callbacks: the first pops back, and the second opens the courses
 * route.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvevo.strideup.ui.screens.walk.RunScreen

class RunRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The arguments are positional, so back must come first and courses second.
        RunScreen({ navController.popBackStack() }, { navController.navigate("courses") })
    }
}
