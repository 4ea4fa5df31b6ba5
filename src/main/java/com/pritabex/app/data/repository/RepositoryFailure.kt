package com.pritabex.app.data.repository

/** A failed repository call, as its exception. */
typealias RepositoryFailure = Throwable
