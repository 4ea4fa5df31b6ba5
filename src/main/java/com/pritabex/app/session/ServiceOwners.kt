package com.pritabex.app.session

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.toSessionKey
import app.transfer.ServiceOwner

/** The owner a foreground transfer is kept for: the account's epoch, server, user and device. */
fun Account?.toServiceOwner(): ServiceOwner? = this?.let { ServiceOwner(it.epoch, it.relay, it.id, it.device) }

fun AuthSessionSnapshot.toServiceOwner(): ServiceOwner = ServiceOwner(epoch, serverUrl.orEmpty(), userId.orEmpty().trim(), deviceId.orEmpty().trim())
