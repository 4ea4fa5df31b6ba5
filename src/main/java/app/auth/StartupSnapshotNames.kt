package app.auth

val StartupSnapshot.loggedIn: Boolean get() = isLoggedIn
