/*
 * Only folderId and the creating device's id and name are required; expiresInMinutes defaults to
 * 60, scope to "account", and both e2e fields to null.
 */
package com.pritabex.app.data.model

data class CreateAccountScopeInviteRequest(
    val folderId: String,
    val createdByDeviceId: String,
    val createdByDeviceName: String,
    val expiresInMinutes: Int = 60,
    val scope: String = "account",
    val e2eFolderKeyCiphertext: String? = null,
    val e2eFolderKeyNonce: String? = null
)
