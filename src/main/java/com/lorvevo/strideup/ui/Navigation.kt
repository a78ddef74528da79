/*
 * Sets up the game's root screen and its navigation. The activity prepares ServiceLocator and then
 * shows MainScaffold. MainScaffold hosts every route in one NavHost, shows the bottom bar only on
 * the five tab routes, and draws the guide overlay over everything. Route strings are built by
 * Routes for destinations with arguments, and tab changes from the bar and from the guide both go
 * through switchTab, so both keep the same back-stack rules.
 */
package com.lorvevo.strideup.ui

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lorvevo.strideup.R
import com.lorvevo.strideup.core.ServiceLocator
import com.lorvevo.strideup.ui.guide.GuideOverlay
import com.lorvevo.strideup.ui.guide.GuideTour
import com.lorvevo.strideup.ui.theme.StrideUpTheme
import com.lorvevo.strideup.ui.theme.carbon
import com.lorvevo.strideup.ui.theme.night
import com.lorvevo.strideup.ui.theme.silver
import com.lorvevo.strideup.ui.theme.snow
import com.lorvevo.strideup.ui.theme.volt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Starts the game app. */
class GameActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so ServiceLocator.init has already run when the composition
        // first reads ServiceLocator.userPrefs.
        ServiceLocator.init(this)
        setContent { StrideUpTheme { MainScaffold() } }
    }
}

/** The routes that take arguments. */
object Routes {
    /**
     * These are patterns for NavHost to match. The functions below build the concrete strings that
     * fill them.
     */
    const val LOBBY = "lobby/{crewId}"
    const val CREW_BOARD = "crew/{crewId}"
    const val POST_COMPOSE = "post/{crewId}"
    const val FLASH_DETAIL = "flash/{postId}"
    const val SNEAKER = "sneaker/{id}"

    /**
     * Uri.encode escapes characters such as "/", so a crew id with a slash stays one path segment
     * and still matches "lobby/{crewId}".
     */
    fun lobby(crewId: String) = "lobby/${Uri.encode(crewId)}"
    fun crewBoard(crewId: String) = "crew/${Uri.encode(crewId)}"

    /** No crew ("") travels as "_", since an empty path segment would match nothing. */
    fun postCompose(crewId: String) = "post/${Uri.encode(crewId.ifEmpty { "_" })}"
    /**
     * Numeric ids need no encoding. They match FLASH_DETAIL only because that route declares
     * postId as LongType.
     */
    fun flashDetail(postId: Long) = "flash/$postId"
    fun sneaker(id: Long) = "sneaker/$id"
}

/** The five tabs of the bottom bar. */
enum class Screen(val route: String, @StringRes val label: Int, val icon: ImageVector) {
    /**
     * The declaration order is the left-to-right order of the bar items, because VoltNavBar
     * iterates over entries.
     */
    Home("home", R.string.tab_home, Icons.Filled.Home),
    Items("items", R.string.tab_items, Icons.Filled.Inventory2),
    Community("community", R.string.tab_community, Icons.Filled.Groups),
    Events("events", R.string.tab_events, Icons.Filled.Celebration),
    Profile("profile", R.string.tab_profile, Icons.Filled.AccountCircle);

    companion object {
        /**
         * Returns null for a null route and for any route that is not a tab, including argument
         * patterns such as "crew/{crewId}". MainScaffold uses that null to hide the bottom bar.
         */
        fun of(route: String?): Screen? = entries.firstOrNull { it.route == route }
    }
}

/** The usual tab switch: one copy of each tab, its state kept and restored. */
fun switchTab(navController: NavHostController, screen: Screen) {
    navController.navigate(screen.route) {
        // Pops everything above Home and saves the popped stack. For example, Community → crew
        // board, then tapping Items, saves Community's stack and leaves Home → Items.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        // Re-tapping the tab already on top does not push a second copy.
        launchSingleTop = true
        // Brings back a tab's saved stack. Returning to Community in the example above reopens the
        // crew board.
        restoreState = true
    }
}

@Composable
fun VoltNavBar(navController: NavHostController, currentRoute: String?) {
    NavigationBar(containerColor = carbon, tonalElevation = 0.dp) {
        Screen.entries.forEach { screen ->
            val label = stringResource(screen.label)
            // The label string doubles as the icon's content description.
            NavigationBarItem(
                selected = currentRoute == screen.route,
                onClick = { switchTab(navController, screen) },
                icon = { Icon(screen.icon, contentDescription = label) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = night,
                    selectedIconColor = volt,
                    selectedTextColor = snow,
                    unselectedIconColor = silver,
                    unselectedTextColor = silver,
                ),
            )
        }
    }
}

/**
 * The game app: its routes, the bottom bar on tab routes, and the guide over the whole root. The route classes are
 * called, not handed over as content: the Compose compiler gives a class with a composable function supertype no
 * bridge for the library to call.
 */
@Composable
fun MainScaffold(nav: NavHostController = rememberNavController()) {
    // Holds the matched route pattern (for example "crew/{crewId}") rather than the filled-in
    // path. It updates, and recomposes this function, whenever the back stack changes.
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route
    val scope = rememberCoroutineScope()
    // The tour shows on first launch until it has been seen.
    LaunchedEffect(Unit) {
        // Reads only the current value of guideSeen, once when MainScaffold enters composition.
        // Later changes to the preference do not restart the tour here.
        if (!ServiceLocator.userPrefs.guideSeen.first()) GuideTour.start()
    }
    // The Box lets GuideOverlay draw over the Scaffold, bottom bar included, at full root size.
    // That matches the root coordinates that guideTarget records.
    Box(Modifier.fillMaxSize()) {
        // The padding passed into the NavHost keeps route content clear of the bar while it is
        // visible.
        Scaffold(
            containerColor = night,
            bottomBar = {
                AnimatedVisibility(
                    visible = Screen.of(currentRoute) != null,
                ) { MainScaffoldNavBar(nav, currentRoute)(this) }
            },
        ) { padding ->
            NavHost(nav, startDestination = Screen.Home.route, modifier = Modifier.padding(padding)) {
                // Home is also the start destination. switchTab pops back to it.
                composable(Screen.Home.route) { HomeRoute(nav)(this, it) }
                composable("analytics") { AnalyticsRoute(nav)(this, it) }
                composable("ranking", content = RankingDestination(nav).content)
                composable(Routes.CREW_BOARD, content = CrewBoardDestination(nav).content)
                composable(Screen.Community.route, content = CommunityDestination(nav).content)
                composable("crew/create", content = CrewCreateDestination(nav).content)
                composable(Routes.LOBBY, content = PartyLobbyDestination(nav).content)
                composable(Routes.POST_COMPOSE) { PostComposeRoute(nav)(this, it) }
                // The LongType argument means a non-numeric postId does not match this route.
                composable(Routes.FLASH_DETAIL, listOf(navArgument("postId") { type = NavType.LongType })) {
                    FlashRunDetailRoute(nav)(this, it)
                }
                composable("wallet") { WalletRoute(nav)(this, it) }
                composable(Screen.Items.route) { ItemsRoute(nav)(this, it) }
                // As with FLASH_DETAIL, id must parse as a Long for this route to match.
                composable(Routes.SNEAKER, listOf(navArgument("id") { type = NavType.LongType }),
                    content = SneakerDetailDestination(nav).content)
                composable(Screen.Events.route) { EventsRoute(nav)(this, it) }
                composable(Screen.Profile.route) { ProfileRoute(nav)(this, it) }
                composable("achievements") { AchievementsRoute(nav)(this, it) }
                composable("settings/notifications") { NotificationSettingsRoute(nav)(this, it) }
                composable("settings/privacy") { PrivacyRoute(nav)(this, it) }
                composable("settings/support") { SupportRoute(nav)(this, it) }
                composable("settings/connected") { ConnectedAccountsRoute(nav)(this, it) }
                composable("settings/language") { LanguageRoute(nav)(this, it) }
                composable("run") { RunRoute(nav)(this, it) }
                composable("courses") { CourseHubRoute(nav)(this, it) }
                composable("notifications") { NotificationsRoute(nav)(this, it) }
            }
        }
        // Only tab routes are switched to. Screen.of returns null for any other route, and the
        // call is then skipped. markGuideSeen is launched in MainScaffold's scope, so the write is
        // cancelled if MainScaffold leaves composition.
        GuideOverlay(
            onSwitchTab = { route -> Screen.of(route)?.let { switchTab(nav, it) } },
            onFinished = { scope.launch { markGuideSeen() } },
        )
    }
}
