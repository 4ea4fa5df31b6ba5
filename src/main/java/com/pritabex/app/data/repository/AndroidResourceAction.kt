/*
 * Runs one Android operation on a single untyped argument, chosen by an integer kind fixed at
 * construction. The operations read a stored preference, resolve label or undo strings, open an
 * output stream, copy to the clipboard or launch a share chooser. Each branch casts the argument
 * to the type it needs, so a value of the wrong type throws ClassCastException.
 */
package com.pritabex.app.data.repository

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import com.pritabex.app.R
import app.ui.contacts.ContactUndoKey
import app.ui.contacts.ContactAction
import app.ui.compose.PlatformLabels

internal class AndroidResourceAction(
    private val context: Context,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * Kinds 1 and 6 give the same result. Any unknown kind treats the argument as a string
     * resource id. The result is a String, a stream, Unit or a Boolean, depending on the branch.
     */
    override fun invoke(value: Any?): Any? =
        when (kind) {
            0 -> AppPreferences.get(context).getString(value as String, null)
            1 -> context.getString(PlatformLabels.stringResId(value as String))
            // The returned stream stays open, and the caller owns it and must close it.
            2 -> context.contentResolver.openOutputStream(value as Uri)
            3 -> {
                val key = value as ContactUndoKey
                context.getString(
                    if (key.kind == ContactAction.Remove) R.string.contacts_removed_undo
                    else R.string.contacts_blocked_undo
                )
            }
            4 -> {
                val url = value as String
                // If the clipboard service is missing, the copy is silently skipped, and the
                // branch returns Unit either way.
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("PritaBex device link", url))
                Unit
            }
            5 -> {
                // The cast only checks that the argument is a String; its text is not used in the
                // message.
                value as String
                context.getString(R.string.files_link_revoked_undo)
            }
            6 -> context.getString(PlatformLabels.stringResId(value as String))
            7 -> {
                val text = value as String
                // Any failure to open the share sheet is reported as false.
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(
                        Intent.createChooser(intent, context.getString(R.string.share_link_chooser_title))
                    )
                    true
                } catch (e: Exception) {
                    false
                }
            }
            8 -> {
                val text = value as String
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // Unlike kind 4, this branch reports a missing clipboard as false.
                if (clipboard == null) {
                    false
                } else {
                    val data = ClipData.newPlainText(context.getString(R.string.share_link_clipboard_label), text)
                    if (Build.VERSION.SDK_INT >= 33) {
                        // Flags the clip as sensitive on API 33+.
                        data.description.extras =
                            PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
                    }
                    clipboard.setPrimaryClip(data)
                    true
                }
            }
            else -> context.getString(value as Int)
        }
}
