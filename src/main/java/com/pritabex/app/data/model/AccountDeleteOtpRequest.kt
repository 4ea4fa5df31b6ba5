/*
 * Request body with only the email of the account whose deletion code is requested.
 */
package com.pritabex.app.data.model

data class AccountDeleteOtpRequest(val email: String)
