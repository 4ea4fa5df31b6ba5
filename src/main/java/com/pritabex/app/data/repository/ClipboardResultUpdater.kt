/*
 * Runs one of five deferred actions, chosen by type. The same three slots carry different objects
 * per branch: a ClipSyncHost, Context, NotificationCopyFeedback or StoredValue in target, with a
 * matching argument. Each branch casts its inputs, so a mismatched type and argument pair throws
 * ClassCastException when invoked.
 */
package com.pritabex.app.data.repository

import android.content.Context
import androidx.work.WorkManager
import app.auth.StoredValue
import app.transfer.NotificationCopyFeedback
import app.transfer.WorkScheduler
import com.pritabex.app.service.NotificationCopyActivity
import java.util.UUID

/** Deferred action whose behaviour is chosen by [type]. */
class ClipboardResultUpdater(
    val target: Any?,
    val argument: Any?,
    val flag: Boolean,
    val type: Int,
) : () -> Any? {

    /**
     * Takes flag before argument, so callers can use either order.
     */
    constructor(target: Any?, flag: Boolean, argument: Any?, type: Int) : this(target, argument, flag, type)

    /**
     * Always builds type 1, the key-selection branch.
     */
    constructor(flag: Boolean, argument: String?, target: ClipSyncHost) : this(target, argument, flag, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (type) {
            0 -> {
                val host = target as ClipSyncHost
                // The cast to List<Nothing> is unchecked, so any list is accepted here.
                host.entries.value = argument as List<Nothing>
                host.entriesComplete.value = flag
                Unit
            }
            1 -> {
                val key = argument as String?
                val host = target as ClipSyncHost
                // Returns true only when a non-null key is selected. Otherwise, it clears both the
                // key and its entries.
                if (flag && key != null) {
                    // A different key invalidates the entries collected for the previous one.
                    if (host.selectedKey != key) {
                        host.selectedKeyEntries.value = emptyList()
                    }
                    host.selectedKey = key
                    true
                } else {
                    host.selectedKey = null
                    host.selectedKeyEntries.value = emptyList()
                    false
                }
            }
            2 -> {
                val context = target as Context
                val id = argument as UUID
                // Returns the result of updateWork, which replaces the existing work with the
                // request built from flag and id.
                WorkManager.getInstance(context).updateWork(WorkScheduler.buildManualTransferRequest(flag, id))
            }
            3 -> {
                val feedback = target as NotificationCopyFeedback
                val activity = argument as NotificationCopyActivity
                activity.showFeedback(feedback, flag)
                Unit
            }
            else -> {
                val value = target as StoredValue
                val buildValue = argument as Lazy<String?>
                // An empty stored string counts as missing. For example, with an empty stored
                // value and flag false, the result is null, and buildValue is never evaluated.
                val stored = value.value?.takeIf { it.isNotEmpty() }
                stored ?: if (flag) buildValue.value else null
            }
        }
    }
}
