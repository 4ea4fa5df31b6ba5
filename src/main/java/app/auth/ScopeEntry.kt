/*
 * A clipboard publish kept until it is sent, bound to the account, device and relay it was made for.
 */
package app.auth

data class ScopeEntry(
    val account: String,
    val device: String,
    val id: String,
    val type: String,
    val text: String?,
    val payload: String?,
    val encrypted: Boolean,
    val keyVersion: Int,
    val recipients: Set<String>,
    val relay: String?,
)
