/*
 * Adapts VoltNavBar into a function taking an AnimatedVisibilityScope, passing along the
 * controller and the route captured at construction, which may be null.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class MainScaffoldNavBar(
    private val navController: NavHostController,
    private val currentRoute: String?,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(visibilityScope: AnimatedVisibilityScope) {
        VoltNavBar(navController = navController, currentRoute = currentRoute)
    }
}
