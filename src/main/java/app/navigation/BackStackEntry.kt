package app.navigation

/** The navigation host's back-stack entry that a destination's content receives (navigation-runtime 2.9.4). */
typealias BackStackEntry = androidx.navigation.NavBackStackEntry
