/*
 * Request body pairing an account email with the code that confirms deleting that account.
 */
package com.pritabex.app.data.model

data class AccountDeleteConfirmRequest(val email: String, val code: String)
