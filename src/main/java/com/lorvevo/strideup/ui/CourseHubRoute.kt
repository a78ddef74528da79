/*
 * Renders the course hub screen as a navigation destination, wiring its back action to the held
 * controller.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvevo.strideup.ui.screens.walk.CourseHubScreen

class CourseHubRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops only the top entry, returning to whichever destination opened this one.
        CourseHubScreen({ navController.popBackStack() })
    }
}
