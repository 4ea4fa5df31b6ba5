/*
 * Carries a push token whose platform defaults to "fcm" unless set explicitly.
 */
package com.pritabex.app.data.model

data class PushTokenRequest(val platform: String = "fcm", val token: String)
