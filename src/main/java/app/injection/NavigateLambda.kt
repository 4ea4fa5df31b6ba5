/*
 * A one-argument callable whose caseIndex decides how it treats its untyped argument.
 */
package app.injection

import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavOptionsBuilder

class NavigateLambda(private val navController: NavController, private val caseIndex: Int) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        // Case 0 casts the argument to NavOptionsBuilder; any other case casts it to a route
        // String. A wrong type throws ClassCastException.
        when (caseIndex) {
            0 -> {
                val builder = arg as NavOptionsBuilder
                // Together these options switch destinations without growing the back stack,
                // saving and restoring each destination's state.
                builder.popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
                builder.launchSingleTop = true
                builder.restoreState = true
            }
            else -> {
                val route = arg as String
                navigateToRoute(navController, route)
            }
        }
    }
}
