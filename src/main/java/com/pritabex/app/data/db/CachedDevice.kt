/*
 * Room entity caching one row per device in cached_devices, keyed by deviceId; new rows default to
 * an offline, non-current device with clipboard enabled and neither e2e flag set.
 */
package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_devices")
data class CachedDevice(
    @PrimaryKey val deviceId: String,
    val deviceName: String?,
    val platform: String?,
    val lastSeenAtUtc: String?,
    val isRevoked: Boolean,
    val isCurrentDevice: Boolean = false,
    val isOnline: Boolean = false,
    val clipboardEnabled: Boolean = true,
    val e2eSupported: Boolean = false,   // device can encrypt/decrypt
    val clipboardE2eSupported: Boolean = false    // device can encrypt/decrypt clipboard
)
