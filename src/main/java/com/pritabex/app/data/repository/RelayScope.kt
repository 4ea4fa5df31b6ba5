package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.api.PritaBexApi
import app.trust.DeviceGrantStore

data class RelayScope(
    @JvmField val owner: Account,
    val relay: String,
    val publicKey: String,
    val api: PritaBexApi,
    val store: DeviceGrantStore
) {
    /**
     * toString prints every field, publicKey, api and store included.
     */
    override fun toString(): String =
        "Scope(owner=$owner, relay=$relay, publicKey=$publicKey, api=$api, store=$store)"

    /** What TaskAction case 23 hands to a prepared-grant block: the grant store. */
    val payload: DeviceGrantStore get() = store
}
