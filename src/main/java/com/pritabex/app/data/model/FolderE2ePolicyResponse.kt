/*
 * Reports whether a folder has E2E enabled and whether all devices support E2E.
 */
package com.pritabex.app.data.model

data class FolderE2ePolicyResponse(
    val folderId: String,
    val e2eEnabled: Boolean,
    val allDevicesSupportE2e: Boolean
)
