package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import app.ui.compose.PlatformLabels

/** The app's encrypted preferences, as [AndroidResourceAction] kind 0 reads them. */
internal object AppPreferences {
    fun get(context: Context): SharedPreferences = getEncryptedPrefs(context)
}

/** The label resource of a device platform ("android", "windows", …). */
internal fun PlatformLabels.stringResId(platform: String): Int = platformLabelRes(platform)
