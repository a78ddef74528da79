/*
 * Hosts the language settings screen as navigation destination content, with back handled by
 * popping the stack.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.settings.LanguageScreen

internal class LanguageRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Remembered so the callback stays stable while the controller is unchanged; the declared
        // Unit return hides popBackStack's Boolean.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        LanguageScreen(onBack)
    }
}
