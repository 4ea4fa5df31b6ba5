/*
 * Keeps two composable destination lambdas as object fields, so each destination reuses one
 * instance instead of building a new lambda.
 */
package app.injection

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.ui.compose.DeviceCards
import app.ui.contacts.ContactsScreen

/** Stable composable lambda instances for the nav graph. */
object ComposableLambdaSingletons {
    /**
     * Ignores its back-stack entry, so this destination reads no navigation arguments.
     */
    @JvmField
    val lambda16: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ContactsScreen() }

    @JvmField
    val lambda17: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { DeviceCards() }
}
