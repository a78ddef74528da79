/*
 * Shows a flash run post's detail, taking the post id from the entry's arguments and popping back
 * on close.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvevo.strideup.ui.screens.community.FlashRunDetailScreen

class FlashRunDetailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle yields 0L, the same value getLong returns for an absent key.
        val postId = entry.arguments?.getLong("postId") ?: 0L
        FlashRunDetailScreen(postId, { navController.popBackStack() })
    }
}
