package app.injection

import androidx.navigation.NavController

/** [navigateToRoute] as an extension, as SignInLambda calls it on its controller. */
fun NavController.navigateToRoute(route: String) = navigateToRoute(this, route)
