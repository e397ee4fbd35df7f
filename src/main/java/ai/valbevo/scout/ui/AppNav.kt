/*
 * Builds the app's navigation graph, starting on the connect screen and turning each screen's
 * callbacks into navigate or pop calls on one nav controller. A single ScoutViewModel is created
 * once and handed to every destination, so all screens read and change the same state. The inPip
 * flag reaches only the drive screen, where it hides the controls.
 */
package ai.valbevo.scout.ui

import ai.valbevo.scout.ui.behaviors.BehaviorsScreen
import ai.valbevo.scout.ui.clips.ClipsScreen
import ai.valbevo.scout.ui.connect.ConnectScreen
import ai.valbevo.scout.ui.drive.DriveScreen
import ai.valbevo.scout.ui.fleet.FleetScreen
import ai.valbevo.scout.ui.settings.SettingsScreen
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun AppNav(inPip: Boolean = false) {
    val nav = rememberNavController()
    // One VM from the enclosing store owner, shared by every screen in the graph.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val vm: ScoutViewModel = viewModel(viewModelStoreOwner = owner)

    NavHost(navController = nav, startDestination = Routes.CONNECT) {
        composable(Routes.CONNECT) {
            ConnectScreen(
                vm = vm,
                onFleet = { nav.navigate(Routes.FLEET) },
                onConnected = {
                    nav.navigate(Routes.DRIVE) {
                        // Removes any entries above connect, such as a fleet screen opened before
                        // connecting, but keeps connect itself, so going back from drive lands on
                        // connect.
                        popUpTo(Routes.CONNECT) { inclusive = false }
                    }
                },
            )
        }
        composable(Routes.DRIVE) {
            // Disconnecting first tells the view model, then pops back to the existing connect
            // entry instead of pushing a new one.
            DriveScreen(
                vm = vm,
                hideControls = inPip,
                onClips = { nav.navigate(Routes.CLIPS) },
                onBehaviors = { nav.navigate(Routes.BEHAVIORS) },
                onFleet = { nav.navigate(Routes.FLEET) },
                onSettings = { nav.navigate(Routes.SETTINGS) },
                onDisconnect = {
                    vm.disconnect()
                    nav.popBackStack(Routes.CONNECT, inclusive = false)
                },
            )
        }
        composable(Routes.CLIPS) {
            ClipsScreen(vm = vm, onBack = { nav.popBackStack() })
        }
        // Behaviors is reached from both drive and settings, and its back action returns to
        // whichever of them opened it.
        composable(Routes.BEHAVIORS) {
            BehaviorsScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onOpenFleet = { nav.navigate(Routes.FLEET) },
            )
        }
        composable(Routes.FLEET) {
            FleetScreen(vm = vm, onBack = { nav.popBackStack() })
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onBehaviors = { nav.navigate(Routes.BEHAVIORS) },
            )
        }
    }
}
