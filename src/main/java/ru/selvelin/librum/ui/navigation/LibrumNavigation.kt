package ru.selvelin.librum.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.selvelin.librum.library.LibraryScreen
import ru.selvelin.librum.opds.CatalogsScreen
import ru.selvelin.librum.reader.ReaderScreen
import ru.selvelin.librum.settings.SettingsScreen

private const val READER_ROUTE = "reader/{bookId}"

/** The three tabs with a bottom bar, and the reader over the whole screen. */
@Composable
fun LibrumNavigation() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val tabs = listOf(MainDestination.Library, MainDestination.Catalogs, MainDestination.Settings)
    Scaffold(
        bottomBar = {
            if (currentRoute != READER_ROUTE) {
                NavigationBar {
                    tabs.forEach { destination ->
                        NavigationBarItem(
                            selected = currentRoute == destination.route,
                            onClick = {
                                navController.navigate(destination.route) {
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    when (destination) {
                                        MainDestination.Library -> Icons.Outlined.LibraryBooks
                                        MainDestination.Catalogs -> Icons.Outlined.Public
                                        MainDestination.Settings -> Icons.Outlined.Settings
                                    },
                                    contentDescription = null,
                                )
                            },
                            label = { Text(destination.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(if (currentRoute == READER_ROUTE) PaddingValues() else padding)) {
            NavHost(navController, startDestination = MainDestination.Library.route) {
                composable(MainDestination.Library.route) {
                    LibraryScreen(onOpenBook = { bookId -> navController.navigate("reader/$bookId") })
                }
                composable(MainDestination.Catalogs.route) { CatalogsScreen() }
                composable(MainDestination.Settings.route) { SettingsScreen() }
                composable(READER_ROUTE, arguments = listOf(navArgument("bookId") { type = NavType.LongType })) { entry ->
                    ReaderScreen(
                        bookId = entry.arguments?.getLong("bookId") ?: 0L,
                        onClose = { navController.popBackStack() },
                    )
                }
            }
        }
    }
}
