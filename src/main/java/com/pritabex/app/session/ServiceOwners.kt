package com.pritabex.app.session

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.toSessionKey

/** The owner a foreground transfer is kept for is the session's Account itself (the session key). */
fun AuthSessionSnapshot.toServiceOwner(): Account = toSessionKey()
