/*
 * Carries an error message as a TransferComponent value.
 */
package com.pritabex.app.data.repository

data class Failure(val message: String) : TransferComponent
