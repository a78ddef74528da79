/*
 * Hosts the profile screen and maps each of its callbacks to navigation. Most push a named route,
 * while career and items go through switchTab, and career also starts the guide tour.
 */
package com.lorvevo.strideup.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lorvevo.strideup.ui.guide.GuideTour
import com.lorvevo.strideup.ui.screens.profile.ProfileScreen

class ProfileRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The settings routes share a settings/ prefix, and each navigate call pushes onto the
        // stack, so back returns to the profile.
        ProfileScreen(
            onOpenCareer = { switchTab(navController, Screen.Home); GuideTour.start() },
            onOpenWallet = { navController.navigate("wallet") },
            onOpenAchievements = { navController.navigate("achievements") },
            onOpenAnalytics = { navController.navigate("analytics") },
            onOpenSettingsNotif = { navController.navigate("settings/notifications") },
            onOpenSettingsPrivacy = { navController.navigate("settings/privacy") },
            onOpenSettingsHelp = { navController.navigate("settings/support") },
            onOpenConnectedApps = { navController.navigate("settings/connected") },
            onOpenLanguage = { navController.navigate("settings/language") },
            onOpenItems = { switchTab(navController, Screen.Items) },
        )
    }
}
