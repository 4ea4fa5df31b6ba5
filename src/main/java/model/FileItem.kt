package model

import app.auth.Account
import app.auth.AuthSessionSnapshot

// MultiActionRunner case 8 takes the session SignInLambda hands it: its usable path to the server
// is the access token, and without one the fallback runs.
typealias FileItem = AuthSessionSnapshot

val FileItem.localPath: String? get() = accessToken

// FilesDeferredAction kind 0 holds the account whose contact files setup failed (SyncRetryCoroutine's account).
typealias SecuritySetupRequest = Account
