/*
 * Route strings naming each destination in the navigation graph AppNav builds.
 */
package ai.valbevo.scout.ui

object Routes {
    const val CONNECT = "connect"
    const val DRIVE = "drive"
    const val CLIPS = "clips"
    const val SETTINGS = "settings"
    const val BEHAVIORS = "behaviors"
    const val FLEET = "fleet"
}
