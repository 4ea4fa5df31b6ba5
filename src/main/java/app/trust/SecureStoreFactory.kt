/*
 * Opens the app's encrypted preference files and provides a few platform helpers. Each store
 * builder creates an AES256-GCM master key and opens its own named EncryptedSharedPreferences file
 * with AES256-SIV key names and AES256-GCM values; five builders wrap this in runCatching and
 * return a Result, while deviceKeyPreferences throws on failure. The two work helpers query the
 * same unique work name, one as LiveData and one as a future. Alongside these sit an
 * activity-focus check, a notification-settings launcher and SecureStoreFactory, which routes a
 * kind code to two of the helpers.
 */
package app.trust

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.WorkManager

/**
 * Any exception from building the master key or opening the file becomes a failed Result instead
 * of propagating; the application context is used so the store is not bound to the caller's
 * context.
 */
internal fun createContactApplyJournalIntegrityStore(
    context: Context,
): Result<SharedPreferences> =
    runCatching {
        // Rebuilt on every call; nothing here caches the master key or the returned preferences
        // instance.
        val masterKey =
            MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "pritabex_contact_apply_journal_integrity",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme
                .AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme
                .AES256_GCM,
        )
    }

/**
 * Uses a file distinct from the replacements store below, so custody entries and their
 * replacements live in separate encrypted files.
 */
internal fun createContactKeyCustodyPreferences(
    context: Context,
): Result<SharedPreferences> =
    runCatching {
        val masterKey =
            MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "pritabex_contact_key_custody",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme
                .AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme
                .AES256_GCM,
        )
    }

/**
 * The file name differs from the custody store's, so data written here is never visible through
 * that store and vice versa.
 */
internal fun createContactKeyCustodyReplacementPreferences(
    context: Context,
): Result<SharedPreferences> =
    runCatching {
        val masterKey =
            MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "pritabex_contact_key_custody_replacements_v2",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme
                .AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme
                .AES256_GCM,
        )
    }

/**
 * Same pattern as the stores above, opened on the trust-integrity file; callers must handle a
 * failed Result.
 */
internal fun openContactTrustIntegrityStore(
    context: Context,
): Result<SharedPreferences> =
    runCatching {
        val masterKey =
            MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "pritabex_contact_trust_integrity",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme
                .AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme
                .AES256_GCM,
        )
    }

/**
 * Unlike the four builders above, this passes the given context straight through instead of its
 * applicationContext, both for the master key and for the file.
 */
internal fun ownFileApprovalPreferences(
    context: Context,
): Result<SharedPreferences> =
    runCatching {
        EncryptedSharedPreferences.create(
            context,
            "pritabex_own_file_approval_v1",
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme
                .AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme
                .AES256_GCM,
        )
    }

/**
 * Returns LiveData of the work infos for the unique work name, updating as that work changes; the
 * name must stay in step with the one in manualTransferQueueOperationResult.
 */
internal fun manualTransferQueueWork(
    context: Context,
) = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData("pritabex_manual_transfer_queue")

/**
 * Same unique work name, but a one-shot ListenableFuture of the current work infos instead of
 * observable LiveData.
 */
internal fun manualTransferQueueOperationResult(
    context: Context,
) = WorkManager.getInstance(context).getWorkInfosForUniqueWork("pritabex_manual_transfer_queue")

/**
 * Unwraps [context] down to its activity and reports whether that activity
 * currently has window focus and is neither finishing nor destroyed.
 */
internal fun isActivityInteractive(
    context: Context,
): Boolean {
    var current: Context? = context
    // Activity is itself a ContextWrapper, so the loop must stop there explicitly; for example, a
    // theme wrapper around an activity unwraps in one step.
    while (current is ContextWrapper && current !is Activity) {
        val baseContext = current.baseContext
        // A wrapper that wraps itself can never lead to an activity.
        if (baseContext === current) {
            return false
        }
        current = baseContext
    }
    // A walk that ends on an application or other non-activity context yields null here, giving
    // false.
    val activity = current as? Activity
    return activity != null &&
        activity.hasWindowFocus() &&
        !activity.isFinishing &&
        !activity.isDestroyed
}

internal fun openAppNotificationSettings(
    context: Context,
) {
    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
    // The package extra tells the settings screen which app's notification settings to show.
    intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
    context.startActivity(intent)
}

/**
 * There is no runCatching here, so failures in building the key or opening the file propagate to
 * the caller as exceptions.
 */
internal fun deviceKeyPreferences(
    context: Context,
): SharedPreferences {
    val key =
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    return EncryptedSharedPreferences.create(
        context,
        "pritabex_device_key_prefs",
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme
            .AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme
            .AES256_GCM,
    )
}

/**
 * The first commit's context lambdas over this file's functions, by [kind]: 5 starts the lookup of
 * the manual-transfer queue's work ([manualTransferQueueOperationResult]); 8 opens the app's
 * notification settings ([openAppNotificationSettings]).
 */
class SecureStoreFactory(private val context: Context, private val kind: Int) : () -> Any? {
    /**
     * Any kind other than 5 or 8 throws IllegalArgumentException; kind 8 yields Unit, since the
     * settings launcher returns nothing.
     */
    override fun invoke(): Any? = when (kind) {
        5 -> manualTransferQueueOperationResult(context)
        8 -> openAppNotificationSettings(context)
        else -> throw IllegalArgumentException("No case $kind")
    }
}
