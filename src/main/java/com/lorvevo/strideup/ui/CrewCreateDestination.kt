package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorvevo.strideup.ui.screens.community.CrewCreateScreen

/**
 * Crew-create destination: on crew creation success, navigates directly to the new
 * crew's board (popping back off the create form first so back doesn't return to it).
 */
internal class CrewCreateDestination(
    private val navController: NavHostController,
) {
    /**
     * Pop must run before navigate. In the reverse order the pop would remove the board just
     * pushed. Cancelling through onBack only pops, so no board opens.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        CrewCreateScreen(
            onBack = { navController.popBackStack() },
            onCreated = { crewId ->
                // Go straight to the new crew's board; drop the create form off the back stack.
                navController.popBackStack()
                navController.navigate(Routes.crewBoard(crewId))
            },
        )
    }
}
