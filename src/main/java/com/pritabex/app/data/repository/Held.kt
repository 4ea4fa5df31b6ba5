/*
 * Acts as a repository marker that carries the account key status behind a hold.
 */
package com.pritabex.app.data.repository

data class Held(val reason: AccountKeyStatus) : RepositoryMarker
