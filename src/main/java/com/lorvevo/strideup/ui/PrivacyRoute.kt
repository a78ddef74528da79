/*
 * Shows the privacy screen as navigation destination content and maps its back request onto a
 * back-stack pop.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.settings.PrivacyScreen

internal class PrivacyRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // One remembered callback per controller keeps recomposition from supplying new lambdas;
        // popBackStack's Boolean is ignored.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PrivacyScreen(onBack)
    }
}
