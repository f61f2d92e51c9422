/*
 * Builds the app's single navigation graph inside a Scaffold whose bottom bar switches between
 * four tabs, and connects each route to its screen through navigation callbacks. Most screens
 * share the one ApiaryViewModel passed in by the caller. The queen routes build a database-backed
 * OfflineRepository and a QueensViewModel for their own back-stack entry. The current back-stack
 * entry, observed as state, decides both which tab is highlighted and whether the bar is shown at
 * all. Login leads to either the voice hub or onboarding and removes itself from the stack, and
 * logout returns to login. Routes with a path parameter read it from the entry's arguments and
 * render nothing if it is absent.
 */
package com.norsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavType
import androidx.navigation.NavGraph
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.norsavia.data.AppDatabase
import com.norsavia.data.OnboardingManager
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.presentation.queens.BreederBatchesScreen
import com.norsavia.presentation.queens.QueenPassportScreen
import com.norsavia.presentation.queens.QueensScreen
import com.norsavia.presentation.queens.QueensViewModel
import com.norsavia.presentation.queens.QueensViewModelFactory
import com.norsavia.repository.OfflineRepository
import com.norsavia.viewmodel.ApiaryViewModel

/**
 * Единый контейнер навигации приложения.
 *
 * Нижнее меню (BottomNav) скрывается на login, password_recovery и help.
 */
@Composable
fun MainNavHost(
    viewModel: ApiaryViewModel,
    startDestination: String = "login"
) {
    // Remembered across recompositions. Every navigate and popBackStack call below goes through
    // this one controller, so the tab state saved by the bottom bar and the entries pushed by
    // screen callbacks live in one back stack.
    val navController = rememberNavController()
    // Read through delegation, so each push or pop recomposes MainNavHost and recalculates both
    // the highlighted tab and showBottomBar from the new top entry. Before the graph has its first
    // entry the value is null.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination

    // Built once per composition of MainNavHost. Each item's route must equal a composable route
    // string below exactly, because selection compares routes by equality and a tap navigates by
    // that same string.
    val navItems = remember {
        listOf(
            NavItem("voice_hub",  "Запись",  Icons.Filled.Mic,          Icons.Outlined.Mic),
            NavItem("hives_list", "Ульи",    Icons.Filled.ViewList,     Icons.Outlined.ViewList),
            NavItem("queens",     "Матки",   Icons.Filled.AccountCircle,Icons.Outlined.AccountCircle),
            NavItem("works_screen","Работы", Icons.Filled.Assignment,   Icons.Outlined.Assignment)
        )
    }

    // This context serves the database lookup here and is captured later by the login callback to
    // read the onboarding flag through OnboardingManager.
    val context = LocalContext.current
    // getInstance is called again on every recomposition of this function, and all DAOs passed
    // just below come from the instance it returns.
    val db = AppDatabase.getInstance(context)
    OfflineRepository(
        apiaryDao  = db.apiaryDao(),
        hiveDao    = db.hiveDao(),
        recordDao  = db.recordDao(),
        inspectionDao     = db.inspectionDao(),
        queenDao          = db.queenDao(),
        taskDao           = db.taskDao(),
        reorganizationDao = db.reorgDao(),
        queenBatchDao     = db.queenBatchDao(),
        apiService        = NetworkClient.api
    )

    // Скрываем BottomNav на login/password_recovery/help — там нет нижнего меню
    val showBottomBar = currentDestination?.route != "login"
            && currentDestination?.route != "password_recovery"
            && currentDestination?.route != "help"

    // The Scaffold's innerPadding is applied to the content Box. Screens are therefore laid out
    // above the bottom bar while it is shown, and fill that space when it is hidden.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The bar and its items are composed only while showBottomBar is true. On login,
                // password_recovery and help the slot is left empty, so no bar appears.
                NavigationBar(containerColor = AppColors.Surface) {
                    navItems.forEach { item ->
                        val isSelected = currentDestination?.hierarchy?.any {
                            // hierarchy walks from the current destination up through its parent
                            // graphs, so a tab counts as selected if any of them carries its
                            // route. A detail route such as hive_details/{hiveId} matches none of
                            // the four, so no tab is highlighted there. With no current entry the
                            // chain yields null, and the == true comparison turns that into false.
                            it.route == item.route
                        } == true
                        // isSelected decides both the filled versus outlined icon and the colours.
                        // indicatorColor is transparent, so the active tab is marked only by the
                        // primary colour of its icon and label.
                        NavigationBarItem(
                            selected = isSelected,
                            onClick = {
                                navController.navigate(item.route) {
                                    // Tab switches pop back to the bottom of the back stack (the
                                    // graph's start destination is gone from it once login or
                                    // onboarding is popped) and save the popped screens' state.
                                    // With restoreState this brings back each tab's own back
                                    // stack, and launchSingleTop keeps a second tap on the current
                                    // tab from stacking a duplicate copy.
                                    popUpTo(navController.currentBackStack.value.first { it.destination !is NavGraph }.destination.id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    imageVector        = if (isSelected) item.selectedIcon
                                    else item.unselectedIcon,
                                    contentDescription = item.label
                                )
                            },
                            label  = { Text(item.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor   = AppColors.primary,
                                selectedTextColor   = AppColors.primary,
                                indicatorColor      = Color.Transparent,
                                unselectedIconColor = AppColors.textSecondary,
                                unselectedTextColor = AppColors.textSecondary
                            )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .background(Color(0xFFF8FAFC))
        ) {
            // startDestination comes from the caller and defaults to "login", so it has to be one
            // of the route strings declared in this builder. The light background colour is set on
            // the surrounding Box, not on the NavHost.
            NavHost(
                navController    = navController,
                startDestination = startDestination
            ) {

                // ── Авторизация ────────────────────────────────────────────
                composable("login") {
                    // On login, polling is started first, then the target is chosen from
                    // hasSeenStarterGuide: true goes to voice_hub, false goes to
                    // Routes.ONBOARDING. The flag is read at the moment of the tap, not when the
                    // screen is composed.
                    LoginScreen(
                        onLogin          = {
                            // Запускаем polling сразу после входа
                            viewModel.startPolling()
                            navController.navigate(if (OnboardingManager.getInstance(context).hasSeenStarterGuide) "voice_hub" else Routes.ONBOARDING) {
                                // Removing login inclusively means Back from the hub or onboarding
                                // leaves the graph instead of reopening the login form.
                                popUpTo("login") { inclusive = true }
                            }
                        },
                        onForgotPassword = { navController.navigate("password_recovery") }
                    )
                }

                // Recovery is pushed on top of login, so onBack's popBackStack returns to that
                // same login entry.
                composable("password_recovery") {
                    PasswordRecoveryScreen(
                        onBack        = { navController.popBackStack() },
                        onBackToLogin = {
                            navController.navigate("login") {
                                // Replaces recovery and the login below it with one login entry,
                                // so Back from it does not return to a second login.
                                popUpTo("login") { inclusive = true }
                            }
                        }
                    )
                }

                // ── Рабочий стол ───────────────────────────────────────────
                composable("voice_hub") {
                    // The voice hub is a tab root, and each callback pushes a destination on top
                    // of it. Inspection ids are placed into the path: id 42 becomes
                    // inspection_detail/42, which the inspection_detail/{inspectionId} route below
                    // reads back as a string.
                    VoiceHubScreen(
                        viewModel       = viewModel,
                        onAllInspections = { navController.navigate("all_inspections") },
                        onInspectionClick = { id ->
                            navController.navigate("inspection_detail/$id")
                        },
                        onSettings       = { navController.navigate("settings") },
                        onHelp           = { navController.navigate("help") },
                        onLocationPicker = { navController.navigate("location_picker") },
                        onApiaryPassport = { navController.navigate("apiary_passport") }
                    )
                }

                // Help is one of the three routes that hide the bottom bar. It uses the same
                // shared ApiaryViewModel as the hub that opens it.
                composable("help") {
                    AssistantHelpScreen(
                        viewModel = viewModel,
                        onBack    = { navController.popBackStack() }
                    )
                }

                // ── Ульи ───────────────────────────────────────────────────
                composable("hives_list") {
                    // A tapped hive id is placed into the hive_details path, so each tap pushes a
                    // new details entry above the hives tab.
                    HiveListScreen(
                        viewModel  = viewModel,
                        onHiveClick = { hiveId ->
                            navController.navigate("hive_details/$hiveId")
                        }
                    )
                }

                // ── Маточники ──────────────────────────────────────────────
                composable("queens") {
                    // This context shadows the outer one. The repository and the factory below are
                    // rebuilt on every recomposition of this destination.
                    val context = LocalContext.current
                    val db = AppDatabase.getInstance(context)
                    val api = NetworkClient.api
                    // This repository is handed both to the QueensViewModel factory and directly
                    // to QueensScreen.
                    val repository = OfflineRepository(
                        apiaryDao  = db.apiaryDao(),
                        hiveDao    = db.hiveDao(),
                        recordDao  = db.recordDao(),
                        inspectionDao     = db.inspectionDao(),
                        queenDao          = db.queenDao(),
                        taskDao           = db.taskDao(),
                        reorganizationDao = db.reorgDao(),
                        queenBatchDao     = db.queenBatchDao(),
                        apiService        = api
                    )
                    // Inside a NavHost destination, viewModel() is scoped to this back-stack
                    // entry. The factory is used only when no QueensViewModel exists yet for the
                    // entry; later recompositions get the existing instance, and the freshly built
                    // factory is not called again.
                    val queensVm: QueensViewModel = viewModel(
                        factory = QueensViewModelFactory(
                            queenDao       = db.queenDao(),
                            hiveDao        = db.hiveDao(),
                            inspectionDao  = db.inspectionDao(),
                            repository     = repository,
                            sessionManager = SessionManager.getInstance(context)
                        )
                    )
                    // Besides its own QueensViewModel, the screen receives the shared
                    // ApiaryViewModel as parentViewModel, plus the batch DAO and the repository
                    // directly.
                    QueensScreen(
                        viewModel        = queensVm,
                        onQueenClick     = { id ->
                            navController.navigate("queen_passport/$id")
                        },
                        parentViewModel  = viewModel,
                        queenBatchDao    = db.queenBatchDao(),
                        repository       = repository
                    )
                }

                // ── Паспорт матки ──────────────────────────────────────────
                composable(
                    route     = "queen_passport/{queenId}",
                    arguments = listOf(navArgument("queenId") { type = NavType.StringType })
                ) { backStack ->
                    val queenId = backStack.arguments?.getString("queenId") ?: return@composable
                    // Same wiring as the queens tab, but viewModel() resolves against this
                    // passport entry. The passport therefore gets its own QueensViewModel, not the
                    // instance created for the queens tab.
                    val context = LocalContext.current
                    val db = AppDatabase.getInstance(context)
                    val api = NetworkClient.api
                    val repository = OfflineRepository(
                        apiaryDao  = db.apiaryDao(),
                        hiveDao    = db.hiveDao(),
                        recordDao  = db.recordDao(),
                        inspectionDao     = db.inspectionDao(),
                        queenDao          = db.queenDao(),
                        taskDao           = db.taskDao(),
                        reorganizationDao = db.reorgDao(),
                        queenBatchDao     = db.queenBatchDao(),
                        apiService        = api
                    )
                    val queensVm: QueensViewModel = viewModel(
                        factory = QueensViewModelFactory(
                            queenDao      = db.queenDao(),
                            hiveDao       = db.hiveDao(),
                            inspectionDao = db.inspectionDao(),
                            repository    = repository,
                            sessionManager = SessionManager.getInstance(context)
                        )
                    )
                    // queenId is the string taken from the path. If the argument had been missing,
                    // the lambda would have returned earlier and the destination would stay empty.
                    QueenPassportScreen(
                        queenId   = queenId,
                        viewModel = queensVm,
                        onBack    = { navController.popBackStack() }
                    )
                }

                // ── Все осмотры ────────────────────────────────────────────
                composable("all_inspections") {
                    // collectAsState starts from an empty list, so the first frame shows no
                    // inspections until the flow emits. Every later emission recomposes the list.
                    val allInspections by viewModel.allInspections
                        .collectAsState(initial = emptyList())
                    // Selecting an inspection pushes inspection_detail on top of this list, so
                    // Back from the detail returns here.
                    AllInspectionsListScreen(
                        inspections      = allInspections,
                        onBack           = { navController.popBackStack() },
                        onInspectionClick = { inspectionId ->
                            navController.navigate("inspection_detail/$inspectionId")
                        }
                    )
                }

                // ── Детали улья ────────────────────────────────────────────
                composable(
                    route     = "hive_details/{hiveId}"
                ) { backStack ->
                    val hiveId = backStack.arguments?.getString("hiveId") ?: return@composable
                    // hive_details declares no navArgument, so hiveId is read with the default
                    // string type. A missing value makes the lambda return before this screen is
                    // composed. Tapping a queen opens the same queen_passport route that the
                    // queens tab uses.
                    HiveDetailsScreen(
                        hiveId     = hiveId,
                        viewModel  = viewModel,
                        onBack     = { navController.popBackStack() },
                        onQueenClick = { queenId ->
                            navController.navigate("queen_passport/$queenId")
                        }
                    )
                }

                // ── Детали осмотра ─────────────────────────────────────────
                composable(
                    route     = "inspection_detail/{inspectionId}",
                    arguments = listOf(navArgument("inspectionId") { type = NavType.StringType })
                ) { backStack ->
                    val inspectionId = backStack.arguments?.getString("inspectionId") ?: return@composable
                    // getInspectionById is called on each recomposition, and its flow is collected
                    // with null as the starting value.
                    val inspection = viewModel.getInspectionById(inspectionId)
                        .collectAsState(initial = null).value
                    // Until the flow emits, or while it emits null, nothing is drawn for this
                    // destination. The screen appears once an inspection is found.
                    if (inspection != null) {
                        InspectionDetailScreen(
                            selectedHive  = inspection,
                            onBack        = { navController.popBackStack() },
                            onConfirm     = { },
                            onDelete      = {
                                viewModel.deleteInspection(inspectionId) {
                                    // The pop runs inside the callback handed to deleteInspection,
                                    // so when the detail entry leaves depends on when that call
                                    // invokes it, not on the tap itself.
                                    navController.popBackStack()
                                }
                            },
                            onUpdateMetric = { id, pickerIndex, newValue ->
                                viewModel.updateInspection(id, pickerIndex, newValue)
                            }
                        )
                    }
                }

                // ── Журнал работ ───────────────────────────────────────────
                composable("works_screen") {
                    // works_screen is a tab root, so its onBack pops to whatever entry lies
                    // beneath it in the back stack.
                    WorksScreen(
                        viewModel = viewModel,
                        onBack    = { navController.popBackStack() }
                    )
                }

                // ── Партии маток ───────────────────────────────────────────
                composable("breeder_batches") {
                    // Builds its own repository the same way as the queen routes. The repository
                    // and the batch DAO go to the screen alongside the shared ApiaryViewModel.
                    val context = LocalContext.current
                    val db = AppDatabase.getInstance(context)
                    val api = NetworkClient.api
                    val repository = OfflineRepository(
                        apiaryDao  = db.apiaryDao(),
                        hiveDao    = db.hiveDao(),
                        recordDao  = db.recordDao(),
                        inspectionDao     = db.inspectionDao(),
                        queenDao          = db.queenDao(),
                        taskDao           = db.taskDao(),
                        reorganizationDao = db.reorgDao(),
                        queenBatchDao     = db.queenBatchDao(),
                        apiService        = api
                    )
                    // This is another call to queenBatchDao on the same database instance, the one
                    // the repository above also received.
                    val queenBatchDao = db.queenBatchDao()
                    BreederBatchesScreen(
                        viewModel     = viewModel,
                        queenBatchDao = queenBatchDao,
                        repository    = repository,
                        onBack        = { navController.popBackStack() }
                    )
                }

                // ── Настройки ──────────────────────────────────────────────
                composable("settings") {
                    // Settings opens several routes that the voice hub also opens, such as
                    // location_picker and apiary_passport. Each one is pushed on top of settings,
                    // so Back returns to settings.
                    SettingsScreen(
                        viewModel          = viewModel,
                        onBack             = { navController.popBackStack() },
                        onLocationPicker   = { navController.navigate("location_picker") },
                        onSubscriptions    = { navController.navigate("subscriptions") },
                        onPartnerDashboard = { navController.navigate("partner_dashboard") },
                        onApiaryPassport   = { navController.navigate("apiary_passport") },
                        onLogout           = {
                            navController.navigate("login") {
                                // Logout pops by destination id 0 with inclusive set, then pushes
                                // login. Once login is on top, showBottomBar becomes false and the
                                // bar disappears.
                                popUpTo(0) { inclusive = true }
                            }
                        }
                    )
                }

                // Reached from voice_hub, settings and apiary_passport. Its Back returns to
                // whichever of them pushed it.
                composable("location_picker") {
                    LocationPickerScreen(
                        viewModel = viewModel,
                        onBack    = { navController.popBackStack() }
                    )
                }

                // A leaf destination reached only by push, so its Back simply pops it.
                composable("subscriptions") {
                    SubscriptionsScreen(onBack = { navController.popBackStack() })
                }

                // A leaf destination reached only by push, so its Back simply pops it.
                composable("partner_dashboard") {
                    PartnerDashboardScreen(onBack = { navController.popBackStack() })
                }

                composable("apiary_passport") {
                    // The passport can itself push location_picker, so Back from the picker lands
                    // on the passport, not on the screen that opened it.
                    ApiaryPassportScreen(
                        viewModel        = viewModel,
                        onBack           = { navController.popBackStack() },
                        onLocationPicker = { navController.navigate("location_picker") }
                    )
                }

                // ── Онбординг ──────────────────────────────────────────────
                composable("onboarding") {
                    // Finishing replaces onboarding with voice_hub, so Back from the hub does not
                    // show the onboarding screen again.
                    ApiaryOnboardingScreen(
                        onFinish = {
                            navController.navigate("voice_hub") {
                                popUpTo("onboarding") { inclusive = true }
                            }
                        }
                    )
                }
            }
        }
    }
}
