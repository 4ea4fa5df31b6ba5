package com.pritabex.app.session

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.toSessionKey

/** The owner a foreground transfer is kept for is the signed-in Account itself (epoch, server, user, device). */
fun Account?.toServiceOwner(): Account? = this

fun AuthSessionSnapshot.toServiceOwner(): Account = Account(userId.orEmpty().trim(), deviceId.orEmpty().trim(), epoch, serverUrl.orEmpty())
