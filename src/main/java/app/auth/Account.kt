/*
 * The signed-in identity that a job runs under: user id, device id, session epoch and the
 * server (relay) address. Two values are the same identity only when all four agree.
 */
package app.auth

data class Account(
    val id: String,
    val device: String,
    val epoch: Long,
    val relay: String,
)

/** The signed-in identity under the name the manual-transfer code checks it by. */
typealias AuthIdentity = Account
