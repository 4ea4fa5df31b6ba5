package com.pritabex.app.data.repository

import app.auth.EncryptedSessionStore

/** The account-key repository, under the name the first commit's merged lambdas use for it. */
typealias AccountRepository = ClipboardCryptoRepository

val AccountRepository.sessionStore: EncryptedSessionStore get() = tokenStore

fun EncryptedSessionStore.preferences() = prefs
