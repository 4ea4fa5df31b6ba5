/*
 * Rebuilds an Account from four intent extras and returns null if any string extra is missing or
 * blank.
 */
package app.transfer

import android.content.Intent
import app.auth.Account

object ShareOwnerParser {
    fun parseOwner(intent: Intent): Account? {
        val accountId = intent.getStringExtra("action_owner_account")?.takeIf { !it.isBlank() }
            ?: return null
        val deviceId = intent.getStringExtra("action_owner_device")?.takeIf { !it.isBlank() }
            ?: return null
        val relayUrl = intent.getStringExtra("action_owner_relay")?.takeIf { !it.isBlank() }
            ?: return null
        // A missing epoch reads as -1 and is rejected, as is any negative value; zero is accepted.
        val accountEpoch = intent.getLongExtra("action_owner_epoch", -1L)
        return if (accountEpoch < 0L) {
            null
        } else {
            Account(
                accountId,
                deviceId,
                accountEpoch,
                relayUrl,
            )
        }
    }
}
