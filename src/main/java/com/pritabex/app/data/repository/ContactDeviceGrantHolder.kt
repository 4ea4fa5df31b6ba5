/*
 * Groups an account with a prepared contact-device grant and an optional grant key.
 */
package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant

class ContactDeviceGrantHolder(
    val owner: Account,
    val prepared: PreparedContactDeviceGrant,
    val grantKey: String?,
)
