/*
 * Email verification request body; every field except device defaults to null.
 */
package com.pritabex.app.data.model

data class EmailVerifyRequest(
    val email: String? = null,
    val code: String? = null,
    val authId: String? = null,
    val secret: String? = null,
    val device: EmailVerifyDevice
)
