/*
 * Wraps a single code string; equality and copy come from the data class.
 */
package app.auth

data class AccountDeviceCode(
    val code: String,
)
