/*
 * Pairs a device-link response with the auth session snapshot returned alongside it.
 */
package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.model.DeviceLinkResponse

class DeviceLinkResult(val response: DeviceLinkResponse, val session: AuthSessionSnapshot)
