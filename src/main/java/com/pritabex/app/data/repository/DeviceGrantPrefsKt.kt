/*
 * Returns one shared SharedPreferences whose keys and values are encrypted, and caches it in
 * ContactGrantRepository.preferences so later calls reuse it. Only the first caller builds an
 * AES-256-GCM master key and opens the named encrypted file.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// Lazily creates the encrypted store once, guarded by double-checked locking.
fun getEncryptedPrefs(context: Context): SharedPreferences {
    // This fast path skips the lock. The re-check inside the lock stops two racing first callers
    // from each creating a store.
    ContactGrantRepository.preferences?.let { return it }
    return synchronized(ContactGrantRepository) {
        ContactGrantRepository.preferences ?: run {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "pritabex_device_grant_approval_v1",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).also { ContactGrantRepository.preferences = it }
        }
    }
}
