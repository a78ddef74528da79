/*
 * Opens the post compose screen for a crew. The crew id comes from the route argument, and the
 * crew's name is looked up through the service locator before rendering.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.ui.screens.community.PostComposeScreen

class PostComposeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // "_"는 크루 없음 → 빈 crewId로 처리
        val crewId = entry.arguments?.getString("crewId").orEmpty().let { if (it == "_") "" else it }
        // If no crew is found, the name becomes an empty string.
        val crewName = ServiceLocator.crewRepository.crewOf(crewId)?.name.orEmpty()
        PostComposeScreen(crewId, crewName, { navController.popBackStack() })
    }
}
