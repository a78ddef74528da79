/*
 * Hosts the items screen, turning a selected id into navigation to the destination built by
 * Routes.sneaker.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvevo.strideup.ui.screens.items.ItemsScreen

class ItemsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each selection pushes a new entry, so back returns to this screen.
        ItemsScreen({ id -> navController.navigate(Routes.sneaker(id)) })
    }
}
