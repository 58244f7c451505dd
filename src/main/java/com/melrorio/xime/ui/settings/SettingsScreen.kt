/*
 * Builds the whole settings area as one Compose navigation graph driven by a single NavController.
 * The caller's optional route string picks which page the graph starts on, and an optional plugin
 * id can jump once to a plugin detail page above that start. Each page gets plain lambdas that
 * either push a string route or pop the back stack, and market, model, layout and plugin ids
 * travel as path segments that the matching destination reads back as string arguments.
 * onThemeChanged is passed through to the theme page, and onWizardBack runs after the schema
 * page's back action.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr

/**
 * Entry point for the settings UI, and the owner of all its navigation state. Pages never hold the
 * controller themselves; they only receive callbacks that close over it, so every route change in
 * this area goes through the controller created below.
 */
@Composable
fun SettingsScreen(
    initialRoute: String? = null,
    initialPluginId: String? = null,
    onThemeChanged: () -> Unit = {},
    onWizardBack: () -> Unit = {}
) {
    // Remembered across recompositions, so the back stack survives while this composable stays in
    // the composition. Every navigate and pop lambda in the graph closes over this one instance.
    val navController = rememberNavController()

    // Only three caller routes map to a start page other than main, and "manage_dict" is renamed
    // to the "dictionary" route. Any other string falls through to "main", and so does null. For
    // example, "manage_dict" starts on "dictionary", while "theme" starts on "main" because it is
    // not listed. The value is recomputed on each recomposition from the parameter, not stored.
    val startDestination = when (initialRoute) {
        "schema" -> "schema"
        "plugins" -> "plugins"
        "manage_dict" -> "dictionary"
        else -> "main"
    }

    // Keyed on the id, so the jump runs once per distinct value and not on every recomposition. It
    // pushes the detail screen above the start destination, so back returns to that start screen.
    // Saved, so that a recreated activity, whose back stack is restored, does not push the page again.
    val pluginOpened = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(initialPluginId) {
        // A null id never navigates. Once the flag is true, a later different id does not push a
        // page either, because the flag is never reset.
        if (initialPluginId != null && !pluginOpened.value) {
            pluginOpened.value = true
            navController.navigate("plugin_market_detail/$initialPluginId")
        }
    }

    // Back from a start screen other than "main": nothing lies beneath it, so a pop would leave the
    // host empty; "main" takes its place instead.
    val back: () -> Unit = {
        if (navController.previousBackStackEntry != null) navController.popBackStack()
        else navController.navigate("main") { popUpTo(startDestination) { inclusive = true } }
    }

    // startDestination is always one of "main", "schema", "plugins" or "dictionary", and every one
    // of these is declared below, so the host always has a valid start.
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // The hub page only pushes routes and pops nothing, so back from any page opened here
        // returns to this hub. navigate is called without single-top options, so a route reached
        // twice by different paths is stacked twice, and each back press removes one copy.
        composable("main") {
            SettingsMainContent(
                onNavigateToSchema = { navController.navigate("schema") },
                onNavigateToMarket = { navController.navigate("market") },
                onNavigateToTheme = { navController.navigate("theme") },
                onNavigateToKeyEffect = { navController.navigate("key_effect") },
                onNavigateToLayoutDisplay = { navController.navigate("layout_display") },
                onNavigateToDictionary = { navController.navigate("dictionary") },
                onNavigateToPlugins = { navController.navigate("plugins") },
                onNavigateToModelLocal = { navController.navigate("model_local") },
                onNavigateToSmartPrediction = { navController.navigate("smart_prediction") },
                onNavigateToCorrection = { navController.navigate("correction") },
                onNavigateToSpeechToText = { navController.navigate("speech_to_text") },
                onNavigateToAbout = { navController.navigate("about") },
                onNavigateToClipboard = { navController.navigate("clipboard") },
                onNavigateToBackup = { navController.navigate("backup") }
            )
        }
        // The schema page can be the start destination, so its back action checks initialRoute
        // itself rather than using the shared back lambda. onWizardBack runs after whichever
        // branch was taken.
        composable("schema") {
            SchemaSettingsContent(
                onBack = {
                    // When the screen was opened directly on the schema route, return to main settings
                    if (initialRoute == "schema") {
                        // When "schema" is the start destination, nothing lies beneath it on the
                        // stack, so a pop would leave the host empty. Instead "main" is pushed,
                        // and popUpTo inclusive drops the "schema" entry so back from "main"
                        // leaves.
                        navController.navigate("main") {
                            popUpTo("schema") { inclusive = true }
                        }
                    } else {
                        // Reached only when schema was pushed from another page, so an entry
                        // always lies beneath it to return to.
                        navController.popBackStack()
                    }
                    onWizardBack()
                },
                onNavigateToMarket = { navController.navigate("market") },
                onNavigateToRimeFileBrowser = { navController.navigate("rime_file_browser") },
                onNavigateToDictBrowser = { navController.navigate("schema_dict_browser") },
                onNavigateToImported = { navController.navigate("schema_imported") }
            )
        }
        // ── 市场 ──
        composable("market") {
            // This market hub uses the callbacks' default tab. The "market_model" and
            // "market_plugins" routes below show the same hub with the same callbacks and differ
            // only in the initialTab they pass.
            MarketHubContent(
                onBack = { navController.popBackStack() },
                onNavigateToSchemeDetail = { id -> navController.navigate("schema_market_detail/$id") },
                onNavigateToModelDetail = { id -> navController.navigate("model_market_detail/$id") },
                onNavigateToPluginDetail = { id -> navController.navigate("plugin_market_detail/$id") },
                onNavigateToLayoutDetail = { id -> navController.navigate("layout_market_detail/$id") },
                onNavigateToLocalSchemes = { navController.navigate("schema_local") },
                onNavigateToLocalModels = { navController.navigate("model_local") }
            )
        }
        composable("schema_local") {
            // The same composable serves "schema_local" and "schema_imported"; this route leaves
            // defaultFilter at its default.
            SchemaLocalContent(onBack = { navController.popBackStack() })
        }
        composable("schema_imported") {
            // Passes a translated string as the default filter, so the imported view is the local
            // list pre-filtered by that label.
            SchemaLocalContent(onBack = { navController.popBackStack() }, defaultFilter = tr(R.string.s_yidaoru))
        }
        composable("model_local") {
            ModelLocalContent(onBack = { navController.popBackStack() })
        }
        // Declares the id segment as a string argument, so an id pushed as
        // "schema_market_detail/abc" arrives here as "abc".
        composable(
            route = "schema_market_detail/{schemeId}",
            arguments = listOf(navArgument("schemeId") { type = NavType.StringType })
        ) { backStackEntry ->
            val schemeId = backStackEntry.arguments?.getString("schemeId") ?: return@composable
            // If the argument is missing, the earlier return@composable leaves this destination
            // blank instead of composing the detail page.
            MarketSchemeDetailContent(schemeId, onBack = { navController.popBackStack() })
        }
        composable(
            route = "model_market_detail/{modelId}",
            arguments = listOf(navArgument("modelId") { type = NavType.StringType })
        ) { backStackEntry ->
            val modelId = backStackEntry.arguments?.getString("modelId") ?: return@composable
            MarketModelDetailContent(modelId, onBack = { navController.popBackStack() })
        }
        composable(
            route = "plugin_market_detail/{pluginId}",
            arguments = listOf(navArgument("pluginId") { type = NavType.StringType })
        ) { backStackEntry ->
            val pluginId = backStackEntry.arguments?.getString("pluginId") ?: return@composable
            PluginMarketDetailContent(pluginId, onBack = { navController.popBackStack() })
        }
        composable(
            route = "layout_market_detail/{layoutId}",
            arguments = listOf(navArgument("layoutId") { type = NavType.StringType })
        ) {
            // Uses the implicit lambda parameter for the back stack entry; it reads and guards the
            // argument the same way as the other detail routes.
            val layoutId = it.arguments?.getString("layoutId") ?: return@composable
            LayoutMarketDetailContent(layoutId, onBack = { navController.popBackStack() })
        }
        composable("theme") {
            // Forwards the caller's onThemeChanged unchanged, so the host is told about theme
            // changes made on this page.
            ThemeSettingsContent(
                onBack = { navController.popBackStack() },
                onThemeChanged = onThemeChanged
            )
        }
        // "plugins" can be the start destination, so it uses the shared back lambda, which swaps
        // in "main" when nothing lies beneath.
        composable("plugins") {
            PluginsSettingsContent(
                onBack = back,
                onNavigateToDetail = { pluginId ->
                    navController.navigate("plugin_settings/$pluginId")
                },
                onNavigateToMarketPlugin = { pluginId ->
                    navController.navigate("plugin_market_detail/$pluginId")
                },
                onNavigateToMarketMore = { navController.navigate("speech_to_text") },
                onNavigateToClipboardSync = { navController.navigate("clipboard_sync") },
                onNavigateToBackup = { navController.navigate("backup") }
            )
        }
        // Plugin settings can be pushed from the plugins list, the speech-to-text page and the
        // backup page, all with the same path form.
        composable(
            route = "plugin_settings/{pluginId}",
            arguments = listOf(navArgument("pluginId") { type = NavType.StringType })
        ) { backStackEntry ->
            val pluginId = backStackEntry.arguments?.getString("pluginId") ?: ""
            PluginSettingsContent(
                pluginId = pluginId,
                onBack = { navController.popBackStack() }
            )
        }
        composable("key_effect") {
            KeyEffectSettingsContent(onBack = { navController.popBackStack() })
        }
        composable("layout_display") {
            LayoutDisplaySettingsContent(onBack = { navController.popBackStack() })
        }
        composable("smart_prediction") {
            // Both links lead to model pages that are also reachable from the market hub, so the
            // same routes can be stacked from either side.
            SmartPredictionSettingsContent(
                onBack = { navController.popBackStack() },
                onNavigateToLocalModels = { navController.navigate("model_local") },
                onNavigateToModelDetail = { id -> navController.navigate("model_market_detail/$id") }
            )
        }
        composable("correction") {
            CorrectionSettingsContent(onBack = { navController.popBackStack() })
        }
        composable("speech_to_text") {
            // onNavigateToMarketModel opens the market hub through the "market_model" route, which
            // passes initialTab 1.
            SpeechToTextSettingsContent(
                onBack = { navController.popBackStack() },
                onNavigateToPluginSettings = { pluginId -> navController.navigate("plugin_settings/$pluginId") },
                onNavigateToPlugins = { navController.navigate("plugins") },
                onNavigateToMarketModel = { navController.navigate("market_model") }
            )
        }
        // Like "plugins", this page can be the start destination (caller route "manage_dict"), so
        // it takes the shared back lambda.
        composable("dictionary") {
            DictionaryHubContent(
                onBack = back,
                onNavigateToUserDict = { navController.navigate("dictionary_user_dict") },
                onNavigateToCustomPhrase = { navController.navigate("dictionary_custom_phrase") }
            )
        }
        composable("dictionary_user_dict") {
            UserDictContent(onBack = { navController.popBackStack() })
        }
        composable("dictionary_custom_phrase") {
            CustomPhraseSettingsContent(onBack = { navController.popBackStack() })
        }
        composable("schema_dict_browser") {
            SchemaDictBrowserContent(onBack = { navController.popBackStack() })
        }
        composable("rime_file_browser") {
            RimeFileBrowserContent(onBack = { navController.popBackStack() })
        }
        composable("clipboard") {
            ClipboardSettingsContent(
                onBack = { navController.popBackStack() },
                onNavigateToClipboardSync = { navController.navigate("clipboard_sync") }
            )
        }
        composable("clipboard_sync") {
            // The market link goes to "market_plugins", which opens the hub with initialTab 2.
            ClipboardSyncSettingsContent(
                onBack = { navController.popBackStack() },
                onNavigateToMarket = { navController.navigate("market_plugins") }
            )
        }
        // ── 备份恢复 ──
        composable("backup") {
            // Backup links back into both the installed plugins list and the market, so "plugins"
            // can appear twice on the stack, for example when reached from main and again from
            // backup.
            BackupSettingsContent(
                onBack = { navController.popBackStack() },
                onNavigateToInstalledPlugins = { navController.navigate("plugins") },
                onNavigateToMarketPlugins = { navController.navigate("market_plugins") },
                onNavigateToPluginDetail = { pluginId -> navController.navigate("plugin_settings/$pluginId") }
            )
        }
        // The privacy, licenses, log viewer, developer and storage routes are pushed only from
        // this page, so back from each of them returns here.
        composable("about") {
            AboutContent(
                onBack = { navController.popBackStack() },
                onNavigateToPrivacy = { navController.navigate("privacy") },
                onNavigateToLicenses = { navController.navigate("licenses") },
                onNavigateToLogViewer = { navController.navigate("log_viewer") },
                onNavigateToDeveloper = { navController.navigate("developer") },
                onNavigateToStorage = { navController.navigate("storage_space") }
            )
        }
        composable("developer") {
            // "handwriting_capture" is pushed only from this developer page.
            DeveloperContent(onBack = { navController.popBackStack() },
                onNavigateToHandwritingCapture = { navController.navigate("handwriting_capture") })
        }
        composable("storage_space") {
            // Links to the plugins list, which is pushed here as a normal entry; its shared back
            // lambda then finds an entry beneath and pops.
            StorageSpaceScreen(
                onBack = { navController.popBackStack() },
                onNavigateToPlugins = { navController.navigate("plugins") }
            )
        }
        // ── 市场 ──
        composable("market_model") {
            // Same hub as "market", opened with initialTab 1; it is reached from the
            // speech-to-text page.
            MarketHubContent(
                onBack = { navController.popBackStack() },
                onNavigateToSchemeDetail = { id -> navController.navigate("schema_market_detail/$id") },
                onNavigateToModelDetail = { id -> navController.navigate("model_market_detail/$id") },
                onNavigateToPluginDetail = { id -> navController.navigate("plugin_market_detail/$id") },
                onNavigateToLayoutDetail = { id -> navController.navigate("layout_market_detail/$id") },
                onNavigateToLocalSchemes = { navController.navigate("schema_local") },
                onNavigateToLocalModels = { navController.navigate("model_local") },
                initialTab = 1
            )
        }
        composable("market_plugins") {
            // Same hub, opened with initialTab 2; it is reached from the clipboard sync and backup
            // pages.
            MarketHubContent(
                onBack = { navController.popBackStack() },
                onNavigateToSchemeDetail = { id -> navController.navigate("schema_market_detail/$id") },
                onNavigateToModelDetail = { id -> navController.navigate("model_market_detail/$id") },
                onNavigateToPluginDetail = { id -> navController.navigate("plugin_market_detail/$id") },
                onNavigateToLayoutDetail = { id -> navController.navigate("layout_market_detail/$id") },
                onNavigateToLocalSchemes = { navController.navigate("schema_local") },
                onNavigateToLocalModels = { navController.navigate("model_local") },
                initialTab = 2
            )
        }
        composable("log_viewer") {
            // A leaf page: it only pops back to the about page.
            LogViewerScreen(
                onBack = { navController.popBackStack() }
            )
        }
        composable("handwriting_capture") {
            // A leaf page: it only pops back to the developer page.
            HandwritingCaptureScreen(
                onBack = { navController.popBackStack() }
            )
        }
        composable("privacy") {
            // Like the licenses route below, a leaf page that pops back to the about page.
            PrivacyPolicyContent(onBack = { navController.popBackStack() })
        }
        composable("licenses") {
            LicensesContent(onBack = { navController.popBackStack() })
        }
    }
}
